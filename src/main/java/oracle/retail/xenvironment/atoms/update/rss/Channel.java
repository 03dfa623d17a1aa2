/*
 * Holds the list of items inside the feed's rss root; UpdateRSSFeeds replaces the whole list on
 * each refresh.
 */
package oracle.retail.xenvironment.atoms.update.rss;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "channel")
public class Channel
{
    private String _description;
    /**
     * Starts empty, so a new channel can be iterated safely; setItems stores the given list
     * itself.
     */
    private ArrayList<Item> _items = new ArrayList<>();
    private String _link;
    private String _title;

    /**
     * Each element is written as a repeated item element under channel, with no wrapping element.
     */
    @XmlElement(name = "item")
    public ArrayList<Item> getItems()
    {
        return _items;
    }

    public void setItems(ArrayList<Item> argItems)
    {
        _items = argItems;
    }
}
