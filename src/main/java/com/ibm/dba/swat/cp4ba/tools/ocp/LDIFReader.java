/*
 * Parses LDIF text line by line into user and group entities, driven by a small state machine. The
 * constructor feeds each line to parseLine, which matches the dn, userpassword, objectClass and
 * member attributes allowed in the current state and asks setState to move on. setState either
 * advances, files the finished entity into the user or group list and DN map, or discards it. The
 * two methods share the entity under construction and the state. All results are read through the
 * getters once the constructor returns.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LDIFReader {
    
    public static final String GENERALUSERS_GROUP = "cn=GeneralUsers,dc=example,dc=org";
    
    /**
     * Tracks how far the current entry has been read: START waits for a dn line, DN and PWD wait
     * for an objectClass, and the OBJCLASS states mean the type is known and the entry will be
     * kept at its blank line.
     */
    private static enum State {
        START,
        DN,
        PWD,
        OBJCLASS_USER,
        OBJCLASS_GROUP,
        MEMBERS
    };

    private static final String dnRegex = "dn: (.*)";
    private Pattern dnPattern = Pattern.compile(dnRegex, Pattern.MULTILINE);
    
    private static final String pwdRegex = "userpassword: (.*)";
    private static final String objectClassRegex = "objectClass: (.*)";
    private Pattern objectClassPattern = Pattern.compile(objectClassRegex, Pattern.MULTILINE);
    private Pattern pwdPattern = Pattern.compile(pwdRegex, Pattern.MULTILINE);
    
    private static final String objGroupMemberRegex = "member: (.*)";
    private Pattern objClassGroupMemberPattern = Pattern.compile(objGroupMemberRegex, Pattern.MULTILINE);
    
    private State state;
    /**
     * Entity being assembled; it is replaced by a fresh one whenever an entry is stored or
     * abandoned.
     */
    private LDAPEntity currentEntity;
    private List<LDAPEntity> users = new ArrayList<LDAPEntity>();
    private Map<String, LDAPEntity> usersByDN = new HashMap<String, LDAPEntity>();
    private List<LDAPEntity> groups = new ArrayList<LDAPEntity>();
    private Map<String, LDAPEntity> groupsByDN = new HashMap<String, LDAPEntity>();

    public LDIFReader(String content) {
        this.state = State.START;
        this.currentEntity = new LDAPEntity();
        // \R splits on any line break, including \r\n, so files with either ending parse the same.
        String[] lines = content.split("\\R");
        for (int i=0, size=lines.length; i<size; i++) {
            parseLine(lines[i]);
        }
        // split drops trailing empty lines, so close the last entry explicitly
        setState(State.START);
    }
    
    public List<LDAPEntity> getUsers() {
        return this.users;
    }
    
    public List<LDAPEntity> getGroups() {
        return this.groups;
    }
    
    public Map<String, LDAPEntity> getUsersByDN() {
        return this.usersByDN;
    }
    
    public LDAPEntity getUser(String userDN) {
        return this.usersByDN.get(userDN);
    }
    
    /**
     * Looks up DNs of the form uid=userN,dc=example,dc=org for N from 1 to nbrOfUsers, skipping
     * absent ones; a count of 3 checks user1 to user3, and zero or a negative count gives an empty
     * list.
     */
    public List<LDAPEntity> getFirstXUsers(int nbrOfUsers) {
        List<LDAPEntity> result = new ArrayList<LDAPEntity>();
        for (int i=1; i<nbrOfUsers+1; i++) {
            LDAPEntity ldapUser = this.usersByDN.get("uid=user"+i+",dc=example,dc=org");
            if (ldapUser != null) {
                result.add(ldapUser);
            }
        }
        return result;
    }
    
    public LDAPEntity getGroup(String groupDN) {
        return this.groupsByDN.get(groupDN);
    }

    /**
     * Patterns are applied with find, so an attribute is recognised anywhere in the line, and
     * lines matching nothing expected in the current state are ignored.
     */
    private void parseLine(String line) {
        
        // An empty line ends the entry: setState stores it if a type was found, otherwise drops
        // it.
        if (line.length() == 0) {
            setState(State.START);
        } else if (this.state == State.START) {
            
            // expect only 'dn'
            Matcher dnMatcher = dnPattern.matcher(line);
            if (dnMatcher.find()) {
                if (dnMatcher.groupCount() > 0) {
                    String value = dnMatcher.group(1);
                    currentEntity.dn = value;
                    setState(State.DN);
                }
            }
            
        } else if (this.state == State.DN) {
            
            // expect only 'pwd' or 'objClass' user or group
            Matcher pwdMatcher = pwdPattern.matcher(line);
            // Both the password and the objectClass checks run on this line; a line matching
            // neither leaves the state at DN, so object classes such as top may come before the
            // one that decides the type.
            if (pwdMatcher.find()) {
                if (pwdMatcher.groupCount() > 0) {
                    String value = pwdMatcher.group(1);
                    currentEntity.password = value;
                    setState(State.PWD);
                }
            }
            
            
            Matcher objClassMatcher = objectClassPattern.matcher(line);
            if (objClassMatcher.find()) {
                if (objClassMatcher.groupCount() > 0) {
                    String value = objClassMatcher.group(1);
                    if ("groupOfNames".equals(value)) {
                        currentEntity.type = LDAPEntity.TYPE.GROUP;
                        setState(State.OBJCLASS_GROUP);
                    } else if ("inetOrgPerson".equals(value)) {
                        currentEntity.type = LDAPEntity.TYPE.USER;
                        setState(State.OBJCLASS_USER);
                    }
                }
            }
            
        } else if (this.state == State.PWD) {
            
            // expect only 'objClass' user
            Matcher objClassMatcher = objectClassPattern.matcher(line);
            // After a password only inetOrgPerson is accepted, so a groupOfNames line here leaves
            // the entry untyped and the blank line drops it.
            if (objClassMatcher.find()) {
                if (objClassMatcher.groupCount() > 0) {
                    String value = objClassMatcher.group(1);
                    if ("inetOrgPerson".equals(value)) {
                        currentEntity.type = LDAPEntity.TYPE.USER;
                        setState(State.OBJCLASS_USER);
                    }
                }
            }            
            
        } else if (this.state == State.OBJCLASS_USER) {
            
            // ignore until empty line occurs
            
        } else if (this.state == State.OBJCLASS_GROUP) {
            
            // collect member lines, other lines are ignored
            Matcher objGroupMemberMatcher = objClassGroupMemberPattern.matcher(line);
            if (objGroupMemberMatcher.find()) {
                if (objGroupMemberMatcher.groupCount() > 0) {
                    String value = objGroupMemberMatcher.group(1);
                    // Members are resolved only against users already stored, so user entries must
                    // come before the groups that list them.
                    currentEntity.members.add(usersByDN.get(value));
                }
            }
            
        }
        
    }

    /**
     * Returns true when the requested transition is allowed; any disallowed request resets to
     * START with a new entity and returns false, discarding the partial entry.
     */
    public boolean setState(State newState) {
        
        boolean stateChange = false;
        
        if (this.state == State.START) {
            
            if (newState == State.DN) {
                this.state = newState;
                stateChange = true;
            } else {  // abort
                this.state = State.START;
                currentEntity = new LDAPEntity();
                stateChange = false;
            }
            
        } else if (this.state == State.DN) {

            // Example: dn, userpassword, objectClass inetOrgPerson and a blank line go START to DN
            // to PWD to OBJCLASS_USER and back to START, which stores the user.
            if (newState == State.PWD || newState == State.OBJCLASS_GROUP || newState == State.OBJCLASS_USER) {
                this.state = newState;
                stateChange = true;
            } else {  // abort
                this.state = State.START;
                currentEntity = new LDAPEntity();
                stateChange = false;
            }
            
        } else if (this.state == State.PWD) {

            if (newState == State.OBJCLASS_GROUP || newState == State.OBJCLASS_USER) {
                this.state = newState;
                stateChange = true;
            } else {  // abort
                this.state = State.START;
                currentEntity = new LDAPEntity();
                stateChange = false;
            }
            
        } else if (this.state == State.OBJCLASS_GROUP) {

            if (newState == State.MEMBERS) {
                this.state = newState;
                stateChange = true;
            } else if (newState == State.START) {   // OBJCLASS_GROUP -> entry complete
                this.state = newState;
                if (currentEntity.type == LDAPEntity.TYPE.USER) {
                    users.add(currentEntity);
                    usersByDN.put(currentEntity.dn, currentEntity);
                } else {
                    groups.add(currentEntity);
                    groupsByDN.put(currentEntity.dn, currentEntity);
                }
                currentEntity = new LDAPEntity();
                stateChange = true;
            } else {  // abort
                this.state = State.START;
                currentEntity = new LDAPEntity();
                stateChange = false;
            }
            
        } else if (this.state == State.OBJCLASS_USER) {

            // Users are stored in both the list and the DN map, which group member lines read.
            if (newState == State.START) {
                this.state = newState;
                users.add(currentEntity);
                usersByDN.put(currentEntity.dn, currentEntity);
                currentEntity = new LDAPEntity();
                stateChange = true;
            } else {  // abort
                this.state = State.START;
                currentEntity = new LDAPEntity();
                stateChange = false;
            }
            
        } else if (this.state == State.OBJCLASS_GROUP) {

            if (newState == State.START) {
                this.state = newState;
                groups.add(currentEntity);
                groupsByDN.put(currentEntity.dn, currentEntity);
                currentEntity = new LDAPEntity();
                stateChange = true;
            } else {  // abort
                this.state = State.START;
                currentEntity = new LDAPEntity();
                stateChange = false;
            }
            
        }

        return stateChange;

    }
    
}
