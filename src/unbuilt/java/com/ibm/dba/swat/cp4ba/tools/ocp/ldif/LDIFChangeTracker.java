/*
 * Records pending LDIF changes per entry DN and renders them as LDIF change records. Callers build
 * TopLevelChange objects (whole-entry add, delete or modify), which hold AttributeLevelChange
 * blocks for modifies, and pass them to addChange. addChange keeps one change per DN in insertion
 * order, merges further modify blocks into it, rejects conflicting combinations and flags the
 * owning LDIFManager as modified. externalize reorders the stored changes so that group member
 * deletions come first, then non-group entries, then other group changes; clear drops everything.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.ldif;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LDIFChangeTracker {

    private LDIFManager parent;

    /**
     * topLevel is the word written after "changetype:"; secondLevel is the attribute-level
     * operation, which for MODIFY is "replace".
     */
    public enum CHANGETYPE {
        MODIFY("modify", "replace"), ADD("add", "add"), DELETE("delete", "delete");

        public final String topLevel;
        public final String secondLevel;

        private CHANGETYPE(String tl, String sl) {
            this.topLevel = tl;
            this.secondLevel = sl;
        }

        public static CHANGETYPE parse(String value) {
            return parse(value, false);
        }

        /**
         * Matches only against topLevel, ignoring case, so "Modify" parses to MODIFY while
         * "replace" does not; a null or unknown value returns null when failSilent is set and
         * throws otherwise.
         */
        public static CHANGETYPE parse(String value, boolean failSilent) {
            if (MODIFY.topLevel.equalsIgnoreCase(value)) {
                return MODIFY;
            }
            if (ADD.topLevel.equalsIgnoreCase(value)) {
                return ADD;
            }
            if (DELETE.topLevel.equalsIgnoreCase(value)) {
                return DELETE;
            }
            if (failSilent) {
                return null;
            } else {
                throw new IllegalArgumentException(value + " is not a known change type");
            }
        }
    }

    /**
     * Change to one whole entry; only a MODIFY change carries attribute blocks, kept both as an
     * ordered list for output and as a map by attribute name for merging.
     */
    public static class TopLevelChange {
        private LDIFEntry ldifEntry;
        private CHANGETYPE changeType;
        private List<AttributeLevelChange> modifyChanges;
        private Map<String, AttributeLevelChange> modifyChangesMap;

        public TopLevelChange(LDIFEntry ldifEntry, CHANGETYPE changeType, AttributeLevelChange record) {
            this(ldifEntry, changeType);
            addModifyRecord(record);
        }

        /**
         * For ADD and DELETE the two collections stay null, which addChange and
         * getTopLevelModifyRecordForAttribute use to tell a modify apart.
         */
        public TopLevelChange(LDIFEntry ldifEntry, CHANGETYPE changeType) {
            this.ldifEntry = ldifEntry;
            this.changeType = changeType;
            if (changeType == CHANGETYPE.MODIFY) {
                modifyChanges = new ArrayList<AttributeLevelChange>();
                modifyChangesMap = new HashMap<String, AttributeLevelChange>();
            }
        }

        /**
         * A second record with the same attribute name is appended to the list but replaces the
         * earlier one in the map, so addChange merges into the existing block instead of calling
         * this for a name already present.
         */
        public void addModifyRecord(AttributeLevelChange record) {
            if (changeType == CHANGETYPE.MODIFY) {
                modifyChanges.add(record);
                modifyChangesMap.put(record.attributeName, record);
            } else {
                throw new UnsupportedOperationException("Only allowed for change type modify");
            }
        }

        /**
         * A DELETE produces only the dn and changetype lines; an ADD appends the entry's
         * attributes taken from the LDIFEntry; a MODIFY appends each attribute block.
         */
        public String externalize() {
            StringBuilder sb = new StringBuilder();
            sb.append("dn: ").append(ldifEntry.getDN()).append("\n").append("changetype: ").append(changeType.topLevel).append("\n");
            if (changeType == CHANGETYPE.ADD) {
                sb.append(ldifEntry.externalizeAsLDIF(true, false)).append("\n");
            } else if (changeType == CHANGETYPE.MODIFY) {
                int modNum = modifyChanges.size();
                for (int i = 0; i < modNum; i++) {
                    AttributeLevelChange change = modifyChanges.get(i);
                    sb.append(change.externalize());
                    // Blocks are separated by a "-" line, with none after the last; for example,
                    // two blocks give "replace: mail", "mail: a", "-", "add: cn", "cn: b".
                    if (i < modNum - 1) {
                        sb.append("-\n");
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * One attribute-level operation inside a modify: the operation, the attribute name and the
     * values it carries.
     */
    public static class AttributeLevelChange {
        public CHANGETYPE changeType;
        public String attributeName;
        public List<String> values;

        public AttributeLevelChange(CHANGETYPE changeType, String attributeName, List<String> values) {
            if (changeType == null) {
                throw new IllegalArgumentException("changeType is null");
            }
            if (attributeName == null) {
                throw new IllegalArgumentException("attributeName is null");
            }
            // DELETE may come without values, which leaves only the "delete:" line; add and
            // replace must name at least one value.
            if (changeType != CHANGETYPE.DELETE) {
                if ((values == null) || values.isEmpty()) {
                    throw new IllegalArgumentException("Values need to provided for change type add or modify");
                }
            }
            this.changeType = changeType;
            this.attributeName = attributeName;
            // The values are copied into a new list, so later additions do not touch the caller's
            // list.
            this.values = new ArrayList<String>();
            if (values != null) {
                this.values.addAll(values);
            }
        }

        /**
         * Unlike the addValues methods, this one does not skip values that are already present.
         */
        public void addValue(CHANGETYPE changeType, String value) {
            if (changeType != this.changeType) {
                throw new IllegalArgumentException("Value can only be added when change type is the same");
            }
            this.values.add(value);
        }

        public void addValues(CHANGETYPE changeType, List<String> values) {
            if (changeType != this.changeType) {
                throw new IllegalArgumentException("Value can only be added when change type is the same");
            }
            for (String value : values) {
                if (!(this.values.contains(value))) {
                    this.values.add(value);
                }
            }
        }

        /**
         * Merges another block of the same operation, keeping the current order and appending only
         * values not yet present; for example, [a, b] merged with [b, c] becomes [a, b, c].
         */
        public void addValues(AttributeLevelChange attrLevelChange) {
            if (attrLevelChange.changeType != this.changeType) {
                throw new IllegalArgumentException("Value can only be added when change type is the same");
            }
            for (String value : attrLevelChange.values) {
                if (!(this.values.contains(value))) {
                    this.values.add(value);
                }
            }
        }

        public String externalize() {
            StringBuilder sb = new StringBuilder();
            if (changeType == CHANGETYPE.ADD) {
                sb.append("add: ").append(attributeName).append("\n");
            } else if (changeType == CHANGETYPE.MODIFY) {
                sb.append("replace: ").append(attributeName).append("\n");
            }
            if (changeType == CHANGETYPE.DELETE) {
                sb.append("delete: ").append(attributeName).append("\n");
            }
            if (values != null) {
                for (String value : values) {
                    // Each value is written as "name: value", or as "name:: " followed by its
                    // UTF-8 bytes in Base64 when LDIFManager reports that the value needs
                    // encoding, which is the LDIF form for such values.
                    sb.append(attributeName).append(":");
                    if (LDIFManager.requiresBase64Encoding(value)) {
                        sb.append(": ").append(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8))).append("\n");
                    } else {
                        sb.append(" ").append(value).append("\n");
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * changesMap finds the change for a DN; changes keeps the order in which changes were first
     * added, and externalize keeps that order within each group.
     */
    private Map<String, TopLevelChange> changesMap = new HashMap<String, TopLevelChange>();
    private List<TopLevelChange> changes = new ArrayList<TopLevelChange>();

    protected LDIFChangeTracker(LDIFManager parent) {
        this.parent = parent;
    }

    /**
     * At most one TopLevelChange is stored per DN; later records for the same DN are either merged
     * into it or rejected with IllegalArgumentException.
     */
    protected void addChange(TopLevelChange record) {
        parent.isModified = true;
        String dn = record.ldifEntry.getDN();
        TopLevelChange existingChange = changesMap.get(dn);
        if (existingChange == null) {
            changes.add(record);
            changesMap.put(dn, record);
        } else {
            // A second DELETE for a DN that is already deleted passes these checks and is not
            // stored again.
            if (existingChange.changeType == CHANGETYPE.DELETE) {
                if (record.changeType == CHANGETYPE.ADD) {
                    throw new IllegalArgumentException("Record '" + dn + "' cannot be deleted and added at the same time");
                } else if (record.changeType == CHANGETYPE.MODIFY) {
                    throw new IllegalArgumentException("Record '" + dn + "' cannot be deleted and modified at the same time");
                }
            } else if (existingChange.changeType == CHANGETYPE.ADD) {
                if (record.changeType == CHANGETYPE.DELETE) {
                    throw new IllegalArgumentException("Record '" + dn + "' cannot be added and deleted at the same time");
                }
            } else {
                if (record.changeType == CHANGETYPE.DELETE) {
                    throw new IllegalArgumentException("Record '" + dn + "' cannot be deleted and modified at the same time");
                } else if (record.changeType == CHANGETYPE.ADD) {
                    throw new IllegalArgumentException("Record '" + dn + "' cannot be modifed and added at the same time");
                }
                // The existing change is a MODIFY here. A new attribute name is added as a new
                // block; the same name with the same operation has its new values merged; the same
                // name with a different operation, such as an add and then a delete of member, is
                // rejected.
                if ((record.modifyChanges != null) && !record.modifyChanges.isEmpty()) {
                    // Merge the attribute changes into the already tracked modify change
                    for (AttributeLevelChange attrChange : record.modifyChanges) {
                        AttributeLevelChange existingAttrChange = existingChange.modifyChangesMap.get(attrChange.attributeName);
                        if (existingAttrChange == null) {
                            existingChange.addModifyRecord(attrChange);
                        } else {
                            if (existingAttrChange.changeType != attrChange.changeType) {
                                throw new IllegalArgumentException("Multiple consecutive changes to the same attribute (" + attrChange.attributeName + ") are not supported");
                            } else {
                                existingAttrChange.addValues(attrChange);
                            }
                        }
                    }
                } else {
                    throw new IllegalArgumentException("A change of an LDAP entry must have change instructions attached");
                }
            }
        }
    }

    /**
     * Returns the pending block for this attribute only when the DN has a tracked MODIFY change;
     * for an unknown DN, an add or a delete it returns null.
     */
    protected AttributeLevelChange getTopLevelModifyRecordForAttribute(String dn, String attributeName) {
        TopLevelChange existingChange = changesMap.get(dn);
        if ((existingChange == null) || (existingChange.modifyChangesMap == null)) {
            return null;
        } else {
            AttributeLevelChange existingAttrChange = existingChange.modifyChangesMap.get(attributeName);
            return existingAttrChange;
        }
    }

    public String externalize() {
        StringBuilder sb = new StringBuilder();

        // Order: group member deletions first, then users, then remaining group changes
        List<TopLevelChange> reorderedChanges = new ArrayList<TopLevelChange>();
        List<TopLevelChange> userChanges = new ArrayList<TopLevelChange>();
        List<TopLevelChange> groupDeleteMemberChanges = new ArrayList<TopLevelChange>();
        List<TopLevelChange> groupChanges = new ArrayList<TopLevelChange>();

        int modNum = this.changes.size();
        for (int i = 0; i < modNum; i++) {
            TopLevelChange change = this.changes.get(i);
            if (change.ldifEntry.type == LDIFEntry.TYPE.GROUP) {
                // A group change is sorted by its first attribute block only: a modify whose first
                // block deletes "member" goes first, while ADD and DELETE changes have no blocks
                // and fall into groupChanges. For example, [group A adding a member, user U, group
                // B deleting a member] is written as B, U, A.
                if ((change.modifyChanges != null) && (change.modifyChanges.get(0).changeType == CHANGETYPE.DELETE) && "member".equals(change.modifyChanges.get(0).attributeName)) {
                    groupDeleteMemberChanges.add(change);
                } else {
                    groupChanges.add(change);
                }
            } else {
                userChanges.add(change);
            }
        }
        reorderedChanges.addAll(groupDeleteMemberChanges);
        reorderedChanges.addAll(userChanges);
        reorderedChanges.addAll(groupChanges);

        // A newline goes between entries but not after the last one.
        for (int i = 0; i < modNum; i++) {
            TopLevelChange change = reorderedChanges.get(i);
            sb.append(change.externalize());
            if (i < modNum - 1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Drops the tracked changes but does not reset the manager's isModified flag.
     */
    protected void clear() {
        this.changes.clear();
        this.changesMap.clear();
    }
}
