/*
 * JAXB root element carrying two sets of register identifiers, one for notified registers and one
 * for failed registers.
 */
package oracle.retail.xenvironment.atoms.update;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "NotifiedRegisterData")
@XmlType
public class NotifiedRegisterData {

	private Set<String> _notifiedRegisterList = new HashSet<>();
	
	private Set<String> _failedRegisterList = new HashSet<>();

	public void setNotifiedRegisterList(Set<String> argRegisterList) {
		// Stores a read-only view of the caller's set, so later changes to that set still show
		// through; until a setter runs, each list is an empty mutable HashSet.
		_notifiedRegisterList = Collections.unmodifiableSet(argRegisterList);
	}

	public void setFailedRegisterList(Set<String> argRegisterList) {
		_failedRegisterList = Collections.unmodifiableSet(argRegisterList);
	}

	public Set<String> getNotifiedRegisterList() {
		return _notifiedRegisterList;
	}

	public Set<String> getFailedRegisterList() {
		return _failedRegisterList;
	}

}
