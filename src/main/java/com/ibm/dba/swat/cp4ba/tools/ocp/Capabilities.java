/*
 * Keeps CAPABILITY values in two places: an ordered list that holds insertion order and
 * duplicates, and a map used only as a presence index. add and addAll update both, so contains (a
 * list scan) and hasCapability (a hash lookup) agree for entries added through them. sort reorders
 * only the list, which is the order toString prints.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Capabilities
{

    public List<CAPABILITY> capabilities;
    /**
     * add only ever puts TRUE, so only the keys carry meaning.
     */
    public Map<CAPABILITY,Boolean> capabilitiesByName;
    
    public Capabilities()
    {
        this.capabilities = new ArrayList<CAPABILITY>();
        this.capabilitiesByName = new HashMap<CAPABILITY,Boolean>();
    }

    public boolean contains(CAPABILITY capability)
    {
        return this.capabilities.contains(capability);
    }


    public boolean isEmpty()
    {
        return this.capabilities.isEmpty();
    }


    public void add(CAPABILITY capability)
    {
        this.capabilities.add(capability);
        if( this.capabilitiesByName != null )
            this.capabilitiesByName.put(capability, Boolean.TRUE);
    }


    public void addAll(Capabilities capabilities)
    {
        this.capabilities.addAll(capabilities.capabilities);
        this.capabilitiesByName.putAll(capabilities.capabilitiesByName);
    }


    public boolean hasCapability(CAPABILITY capability)
    {
        return this.capabilitiesByName.containsKey(capability);
    }


    @Override
    public Capabilities clone()
    {
        // A new instance filled by addAll gets its own list and map, but the CAPABILITY elements
        // in them are the same objects.
        Capabilities result = new Capabilities();
        result.addAll(this);
        return result;
    }


    public void sort()
    {
        // Uses the natural order of CAPABILITY, so that type must be Comparable.
        Collections.sort(this.capabilities);
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for( CAPABILITY capability : this.capabilities )
            sb.append( capability ).append("\n");
        
        return sb.toString();
    }

}
