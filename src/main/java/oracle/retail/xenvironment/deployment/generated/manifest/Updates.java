package oracle.retail.xenvironment.deployment.generated.manifest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "update"
})
@XmlRootElement(name = "updates")
public class Updates {

    // required affects only the schema. An empty updates element leaves this field null, and
    // marshalling an empty list writes no update elements.
    @XmlElement(required = true)
    protected List<Update> update;

    /**
     * Gets the value of the update property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUpdate().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Update }
     * 
     * 
     */
    public List<Update> getUpdate() {
        // Lazy creation means this getter never returns null, even after setUpdate(null). It
        // returns the stored list itself, so edits change this object.
        if (update == null) {
            update = new ArrayList<>();
        }
        return this.update;
    }

    /**
     * Sets the value of the update property.
     * 
     * @param values
     *     allowed object is
     *     {@link Update }
     *     
     */
    public void setUpdate(List<Update> values) {
        // Stores the given list itself, so later changes to it show up here.
        this.update = values;
    }

}
