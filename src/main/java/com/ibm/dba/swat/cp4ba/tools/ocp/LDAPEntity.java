/*
 * Holds one parsed LDAP user or group: its type, DN, password and, for groups, the member
 * entities.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import java.util.ArrayList;
import java.util.List;

public class LDAPEntity {
    
    public static enum TYPE {
        GROUP,
        USER;
    }
    
    public TYPE type;
    public String dn;
    public String password;

    public List<LDAPEntity> members = new ArrayList<LDAPEntity>();
    
    protected LDAPEntity() {}
    
    protected LDAPEntity(TYPE type, String dn, String password) {
        this.type = type;
        this.dn = dn;
        this.password = password;
    }

    @Override
    public String toString() {
        // Users print their password and groups their member list; an entity with no type takes
        // the group form.
        return new StringBuilder("LDAPEntity - Type ").append(this.type).append(", DN '").append(dn).append("'").append(type == TYPE.USER ? (", Pwd: '" + this.password + "'") : " Members: " + this.members).toString();
    }
    
}
