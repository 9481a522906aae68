/*
 * Collects pending LDAP changes for an LDIFManager and writes them out as LDIF change records.
 * Each TopLevelChange holds one entry-level add, modify or delete, keyed by DN. A modify carries
 * ordered AttributeLevelChange items, and each of them renders its own add, replace or delete
 * block. addChange marks the parent modified and then merges, ignores or rejects each new record
 * against what is already tracked for that DN. externalize reorders the records and joins them,
 * and clear drops them all.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.ldif;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LDIFChangeTracker
{
    public static final String  CLASSNAME = LDIFChangeTracker.class.getName();


    public enum CHANGETYPE
    {
          /**
           * topLevel is the keyword on the changetype: line and the text that parse matches;
           * secondLevel is the keyword for an attribute line, which for MODIFY is replace.
           */
          MODIFY("modify","replace")
        , ADD("add","add")
        , DELETE("delete","delete")
        ;
        
        public final String topLevel;
        public final String secondLevel;
        
        private CHANGETYPE(String topLevel, String secondLevel)
        {
            this.topLevel = topLevel;
            this.secondLevel = secondLevel;
        }
        
        public static CHANGETYPE parse( String value )
        {
            // Strict form: unknown or null input throws IllegalArgumentException.
            return parse(value, false);
        }
        public static CHANGETYPE parse( String value, boolean failSilent )
        {
            // Matched case-insensitively. A null value matches nothing and, unless failSilent is
            // set, throws.
            if( MODIFY.topLevel.equalsIgnoreCase(value) )
                return MODIFY;
            else if( ADD.topLevel.equalsIgnoreCase(value) )
                return ADD;
            else if( DELETE.topLevel.equalsIgnoreCase(value) )
                return DELETE;
            else if( failSilent )
                return null;
            else
                throw new IllegalArgumentException(value+" is not a known change type");
        }
        
    }
 
    private ILog log;
    /**
     * The owning manager; addChange sets its isModified flag.
     */
    private LDIFManager parent;



    /**
     * One change record for one DN. The attribute list and its map are created only for MODIFY and
     * stay null for ADD and DELETE. getTopLevelModifyRecordForAttribute and externalize rely on
     * that null to tell the types apart.
     */
    public static class TopLevelChange
    {
        private LDIFEntry ldifEntry;
        private CHANGETYPE changeType;
        private List<AttributeLevelChange> modifyChanges;
        private Map<String,AttributeLevelChange> modifyChangesMap;
        
        
        /**
         * Valid only for MODIFY: for any other type addModifyRecord throws
         * UnsupportedOperationException. record must also be non-null.
         */
        public TopLevelChange(LDIFEntry ldifEntry, CHANGETYPE changeType, AttributeLevelChange record)
        {
            this(ldifEntry, changeType);
            addModifyRecord(record);
        }
        public TopLevelChange(LDIFEntry ldifEntry, CHANGETYPE changeType)
        {
            this.ldifEntry = ldifEntry;
            this.changeType = changeType;
            
            if( changeType == CHANGETYPE.MODIFY )
            {
                this.modifyChanges = new ArrayList<AttributeLevelChange>();
                this.modifyChangesMap = new HashMap<String,AttributeLevelChange>();
            }
        }
        
        /**
         * The list keeps every attribute change in arrival order for output, while the map keeps
         * only the latest change per attribute name, so later merges in addChange target the
         * newest one. For example, delete member followed by add member gives the list [delete
         * member, add member] and maps member to the add.
         */
        public void addModifyRecord(AttributeLevelChange record)
        {
            if( this.changeType == CHANGETYPE.MODIFY )
            {
                this.modifyChanges.add(record);
                this.modifyChangesMap.put(record.attributeName,record);
            }
            else 
                throw new UnsupportedOperationException("Only allowed for change type modify");
        }
        
        /**
         * Writes the dn: and changetype: lines. For ADD it then writes the full entry, and for
         * MODIFY each attribute block, joined by a lone - line with none after the last block.
         * DELETE emits only the two header lines.
         */
        public String externalize()
        {
            StringBuilder sb = new StringBuilder();
            
            sb.append("dn: ").append(this.ldifEntry.getDN()).append("\n");
            sb.append("changetype: ").append(this.changeType.topLevel).append("\n");
            
            if( this.changeType == CHANGETYPE.ADD )
            {
                sb.append(this.ldifEntry.externalizeAsLDIF(true,false)).append("\n");
            }
            else if( this.changeType == CHANGETYPE.MODIFY )
            {
                int modNum = this.modifyChanges.size(); 
                for( int i=0;i<modNum;i++ )
                {
                    AttributeLevelChange change = this.modifyChanges.get(i);
                    sb.append(change.externalize());
                    if( i<modNum-1 )
                        sb.append("-\n");
                }
            }
            
            return sb.toString();
        }
    }
    
    /**
     * One attribute operation inside a modify record. DELETE may have no values, which covers the
     * whole attribute, while ADD and MODIFY need at least one value. The given list is copied, so
     * later edits to the caller's list do not reach it.
     */
    public static class AttributeLevelChange
    {
        
        public CHANGETYPE changeType;
        public String attributeName;
        public List<String> values;
        
        public AttributeLevelChange(CHANGETYPE changeType, String attributeName, List<String> values)
        {
            if( changeType == null )
                throw new IllegalArgumentException("changeType is null");
            if( attributeName == null )
                throw new IllegalArgumentException("attributeName is null");
            if( changeType != CHANGETYPE.DELETE && (values == null || values.isEmpty()) )
                throw new IllegalArgumentException("Values need to provided for change type add or modify");
            
            this.changeType = changeType;
            this.attributeName = attributeName;
            this.values = new ArrayList<String>();
            if( values != null )
                this.values.addAll( values );
        }
        
        /**
         * Appends without a duplicate check, unlike addValues.
         */
        public void addValue( CHANGETYPE changeType, String value )
        {
            if( changeType != this.changeType )
                throw new IllegalArgumentException("Value can only be added when change type is the same");
            
            this.values.add( value );
        }
        /**
         * Unions in arrival order: each new value is appended only if it is absent, so adding [b,
         * c] to [a, b] gives [a, b, c].
         */
        public void addValues( CHANGETYPE changeType, List<String> newValues )
        {
            if( changeType != this.changeType )
                throw new IllegalArgumentException("Value can only be added when change type is the same");
            
            for( String value : newValues )
            {
                if( !this.values.contains(value) )
                    this.values.add( value );
            }
        }
        
        public void addValues( AttributeLevelChange change )
        {
            if( change.changeType != this.changeType )
                throw new IllegalArgumentException("Value can only be added when change type is the same");
            
            for( String value : change.values )
            {
                if( !this.values.contains(value) )
                    this.values.add( value );
            }
        }

        /**
         * Emits the operation line, then one line per value. Each value line is attr: value, or
         * attr:: followed by the Base64 of the UTF-8 bytes when LDIFManager.requiresBase64Encoding
         * says so. A DELETE on member with no values yields just delete: member.
         */
        public String externalize()
        {
            StringBuilder sb = new StringBuilder();
            
            if( this.changeType == CHANGETYPE.ADD )
                sb.append("add: ").append(this.attributeName).append("\n");
            else if( this.changeType == CHANGETYPE.MODIFY )
                sb.append("replace: ").append(this.attributeName).append("\n");
            
            if( this.changeType == CHANGETYPE.DELETE )
            {
                sb.append("delete: ").append(this.attributeName).append("\n");
            }
            
            if( this.values != null )
            {
                for( String value : this.values )
                {
                    sb.append(this.attributeName).append(":");
                    if( LDIFManager.requiresBase64Encoding(value) )
                        sb.append(": ").append(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8))).append("\n");
                    else
                        sb.append(" ").append(value).append("\n");
                }
            }
                
            return sb.toString();
        }
    }

    
    /**
     * The map finds the tracked change for a DN in addChange and
     * getTopLevelModifyRecordForAttribute, and the list keeps first-arrival order for externalize.
     * Both hold the same objects and are cleared together.
     */
    private Map<String,TopLevelChange> changesMap = new HashMap<String,TopLevelChange>();
    private List<TopLevelChange> changes = new ArrayList<TopLevelChange>();

    
    /**
     * parent must be non-null, since addChange writes its isModified flag.
     */
    protected LDIFChangeTracker(ILog log, LDIFManager parent)
    {
        this.log = log;
        this.parent = parent;
    }
    
    /**
     * isModified is set before validation, so it stays true even when this call throws. A repeated
     * ADD or DELETE for the same DN is dropped and the first record is kept. A repeated MODIFY is
     * merged per attribute: a change of the attribute's last change type joins its values (unioned
     * without duplicates), a change of another type is appended after it.
     */
    protected void addChange(TopLevelChange record )
    {
        this.parent.isModified = true;
        
        // The DN is the identity key, so two records for the same DN always meet in the branches
        // below.
        String dn = record.ldifEntry.getDN();
        TopLevelChange existingChange = this.changesMap.get(dn);
        if( existingChange == null )
        {
            this.changes.add(record);
            this.changesMap.put(dn, record);
        }
        else
        {
            if( existingChange.changeType == CHANGETYPE.DELETE )
            {
                // A second DELETE matches neither branch and is ignored.
                if( record.changeType == CHANGETYPE.ADD )
                    throw new IllegalArgumentException("Record '"+dn+"' cannot be deleted and added at the same time");
                else if( record.changeType == CHANGETYPE.MODIFY )
                    throw new IllegalArgumentException("Record '"+dn+"' cannot be deleted and modified at the same time");
            } 
            else if( existingChange.changeType == CHANGETYPE.ADD )
            {
                // Another ADD, or a MODIFY, after an ADD is silently ignored; only DELETE is
                // rejected.
                if( record.changeType == CHANGETYPE.DELETE )
                    throw new IllegalArgumentException("Record '"+dn+"' cannot be added and deleted at the same time");
            }
            else // existingChange.changeType == CHANGETYPE.MODIFY
            {
                if( record.changeType == CHANGETYPE.DELETE )
                    throw new IllegalArgumentException("Record '"+dn+"' cannot be deleted and modified at the same time");
                else if( record.changeType == CHANGETYPE.ADD )
                    throw new IllegalArgumentException("Record '"+dn+"' cannot be modifed and added at the same time");
                else if( record.modifyChanges == null || record.modifyChanges.isEmpty() )
                    throw new IllegalArgumentException("A change of an LDAP entry must have change instructions attached");
                else
                {
                    for( AttributeLevelChange attrChange : record.modifyChanges )
                    {
                        // For example, with tracked [delete member a], an incoming add member b is
                        // appended as a new add change. A further add member c then merges into
                        // that add, giving add member b, c.
                        AttributeLevelChange existingAttrChange = existingChange.modifyChangesMap.get(attrChange.attributeName);
                        // A change of another type to the same attribute (e.g. a member added
                        // after one was deleted) follows the earlier one in the same record.
                        if( existingAttrChange == null || existingAttrChange.changeType != attrChange.changeType )
                        {
                            existingChange.addModifyRecord(attrChange);
                        }
                        else
                        {
                            existingAttrChange.addValues(attrChange);
                        }
                        
                    }
                }
            }
        }
    }
    
    /**
     * Returns the live tracked attribute change, so callers can add values to it. Returns null
     * when the DN has no tracked change, only an ADD or DELETE, or the attribute has none yet.
     */
    protected AttributeLevelChange getTopLevelModifyRecordForAttribute(String dn, String attributeName)
    {
        TopLevelChange existingChange = this.changesMap.get(dn);
        if( existingChange == null || existingChange.modifyChangesMap == null )
            return null;
        
        return existingChange.modifyChangesMap.get(attributeName);
    }
    
    public String externalize()
    {
        StringBuilder sb = new StringBuilder();
       
        // Output order puts group records whose first attribute change deletes member first, then
        // all non-group records, then the remaining group records. Each bucket keeps arrival
        // order. For example, [ADD user u, MODIFY group G add member, MODIFY group H delete
        // member] is written as H, u, G.
        List<TopLevelChange> reorderedChanges = new ArrayList<TopLevelChange>();
        List<TopLevelChange> userChanges = new ArrayList<TopLevelChange>();
        List<TopLevelChange> groupDeleteMemberChanges = new ArrayList<TopLevelChange>();
        List<TopLevelChange> groupChanges = new ArrayList<TopLevelChange>();
        

        int modNum = this.changes.size(); 
        for( int i=0;i<modNum;i++ )
        {
            TopLevelChange change = this.changes.get(i);
            if( change.ldifEntry.type == LDIFEntry.TYPE.GROUP )
            {
                // Only the first attribute change is checked. ADD and DELETE group records, whose
                // modifyChanges is null, always go to groupChanges.
                if( change.modifyChanges != null && change.modifyChanges.get(0).changeType == CHANGETYPE.DELETE && "member".equals(change.modifyChanges.get(0).attributeName) )
                    groupDeleteMemberChanges.add(change);
                else
                    groupChanges.add(change);
            }
            else
                userChanges.add(change);
        }
        reorderedChanges.addAll(groupDeleteMemberChanges);
        reorderedChanges.addAll(userChanges);
        reorderedChanges.addAll(groupChanges);
        
        
        for( int i=0;i<modNum;i++ )
        {
            TopLevelChange change = reorderedChanges.get(i);
            sb.append( change.externalize() );
            // Each record already ends in a newline, so this extra one leaves a blank line between
            // records and none after the last.
            if( i<modNum-1 )
                sb.append("\n");
        }
        
        return sb.toString();
    }
    
    
    /**
     * Drops all tracked records and logs their count at finest level; the parent's isModified flag
     * is left as it was.
     */
    protected void clear()
    {
        if( this.log.isFinestLoggable(CLASSNAME) )
            this.log.logFinest(CLASSNAME, "clear", "Cleared '"+this.changes.size()+"' tracked changes");
        
        this.changes.clear();
        this.changesMap.clear();
    }

}
