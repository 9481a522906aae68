/*
 * Loads LDIF text into entry objects, splits them into users and groups, indexes both by DN and
 * CN, and links each group to its member entries. The text comes from one or two local files, from
 * a Secret's content or from a ConfigMap's content. Edits through addUser, addGroup and the remove
 * methods keep the lists, indexes and memberships in step, and each edit is recorded in a change
 * tracker. commit sends the tracked changes to the directory server through the environment object
 * and then rewrites the stored LDIF; only instances built with an environment and a Secret or
 * ConfigMap can commit. The nested UserPattern types keep numbered user-name series as JSON in a
 * ConfigMap, and getAddedUsers finds the users each series produced.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.ldif;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ILDAPInfo;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OCP LDIF management class.<br>
 * If the environment that this object is created from is starter, the management of the LDIF is done by operations
 * on the K8S Secret 'ldap_user.ldif'<br> 
 * If the environment that this object is created from is Pak Deployer, the management of the LDIF is done by operations
 * on the local OpenLDAP design.<br>
 * If the environment is not specified, the feature is disabled.
 *
 */
public class LDIFManager {
  /**
   * Logger source name passed with every log call in this class.
   */
  public static final String CLASSNAME = LDIFManager.class.getName();
  public static final String LDAPINFOCONTEXTKEY= "LDAPInfo";
  /**
   * Caps how many consecutive numbers getAddedUsers probes for one pattern, counted from its start
   * number; a pattern from 1 to 200 is probed only for 1 to 50.
   */
  public static final int GENERATEDUSERS_MAX_RETURNNUMBER = 50;
  /**
   * ConfigMap where UserPatterns stores the registered patterns as one JSON array text, under the
   * key in GENERATEDUSERS_CONFIGMAP_FIELDNAME.
   */
  public static final String GENERATEDUSERS_CONFIGMAP_NAME = "deploymenttool-generateduser-info";
  public static final String GENERATEDUSERS_CONFIGMAP_FIELDNAME = "patterns";
  
  
  /**
   * The STARTER_ constants build starter user DNs as qualifier + base name + formatted number +
   * user DC; for example "uid=" + "user" + String.format("%d", 3) + STARTER_USERDC gives the DN of
   * user3. The DC suffixes begin with a comma so they can be appended directly.
   */
  public static final String STARTER_GENERALUSERS_GROUP="cn=GeneralUsers,dc=example,dc=org";
  public static final String STARTER_USERBASE_ATTR="uid=";
  public static final String STARTER_USERBASENAME = "user";
  public static final String STARTER_USERDC = ",dc=example,dc=org";
  public static final String STARTER_GROUPDC = ",dc=example,dc=org";
  public static final String STARTER_USERNUMBERINGFORMATTER="%d";
  /**
   * The PAKDEPLOYER_ constants do the same for the isPakdeployer layout; the "%s" formatter
   * renders the number through toString, so 3 becomes "3" and the DN is uid=cpuser3 followed by
   * PAKDEPLOYER_USERDC.
   */
  public static final String PAKDEPLOYER_STARTER_GENERALUSERS_GROUP="cn=GeneralUsers,ou=Groups,dc=cp,dc=internal";
  public static final String PAKDEPLOYER_GENERALUSERS_GROUP="cn=cpusers,ou=Groups,dc=cp,dc=internal";
  public static final String PAKDEPLOYER_USERBASE_ATTR="uid=";
  public static final String PAKDEPLOYER_USERBASENAME="cpuser";
  public static final String PAKDEPLOYER_USERDC=",ou=Users,dc=cp,dc=internal";
  public static final String PAKDEPLOYER_GROUPDC=",ou=Groups,dc=cp,dc=internal";
  public static final String PAKDEPLOYER_USERNUMBERINGFORMATTER="%s";
  /**
   * The USR_ pair pads numbers to three digits: String.format("%03d", 7) is "007", which gives
   * usr007.
   */
  public static final String USR_USERBASENAME = "usr";
  public static final String USR_USERNUMBERINGFORMATTER="%03d";
  
  /**
   * The greedy ".*" before "@" makes the captured group the text after the last '@'; for "a@b@c"
   * the group is "c".
   */
  private static final String MAILDOMAINREGEX = ".*@(.*)";
  private static final Pattern MAILDOMAINPATTERN = Pattern.compile(MAILDOMAINREGEX, Pattern.MULTILINE);
  
  
  /**
   * Immutable description of a numbered user series: a base name, a String.format pattern for the
   * number, and an inclusive range from userStartNumber to userTargetNumber. It defines no equals
   * or hashCode, so maps keyed by it compare instances, while UserPatterns deduplicates by the
   * getKey text instead.
   */
  public static class UserPattern {
    public static final String CLASSNAME = UserPattern.class.getName();
    
    /**
     * JSON property names shared by toJSON and parseJSON, so a stored pattern reads back with the
     * same four fields.
     */
    private static final String USERBASENAME = "userbasename";
    private static final String USERNUMBERINGFORMATTER = "userNumberingFormatter";
    private static final String STARTNUMBER = "userStartNumber";
    private static final String TARGETNUMBER = "userTargetNumber";
    
    public final String userBaseName;
    public final String userNumberingFormatter;
    public final int userStartNumber;
    public final int userTargetNumber;
    
    /**
     * Reverses getKey by splitting on '|' into the four fields; "usr|%03d|1|20" yields base "usr",
     * formatter "%03d" and range 1 to 20. Fewer than four parts raise
     * ArrayIndexOutOfBoundsException, and non-numeric range parts raise NumberFormatException.
     */
    public UserPattern(String key) {
      String[] keySplit = key.split("\\|");
      this.userBaseName = keySplit[0];
      this.userNumberingFormatter = keySplit[1];
      this.userStartNumber = Integer.valueOf(keySplit[2]);
      this.userTargetNumber = Integer.valueOf(keySplit[3]);;
    }
    public UserPattern(String userBaseName, String userNumberingFormatter, int userStartNumber, int userTargetNumber) {
      this.userBaseName = userBaseName;
      this.userNumberingFormatter = userNumberingFormatter;
      this.userStartNumber = userStartNumber;
      this.userTargetNumber = userTargetNumber;
    }
    
    /**
     * Joins the four fields with '|' into the identity text that UserPatterns uses for
     * deduplication. String.valueOf turns a null base name into "null" instead of failing.
     */
    public String getKey() {
      return new StringBuilder(String.valueOf(userBaseName))
                 .append("|") 
                 .append(userNumberingFormatter)
                 .append("|")
                 .append(userStartNumber)
                 .append("|")
                 .append(userTargetNumber)
                 .toString();
    }
    
    /**
     * Returns null instead of throwing, both for a missing property (logged as invalid data) and
     * for a value of the wrong type, such as a non-numeric userStartNumber that makes getInt
     * throw. init skips the null, so one bad element does not discard the others. A null json
     * returns null without logging.
     */
    public static UserPattern parseJSON(ILog log, JSONObject json) {
      if(json==null) return null;
      try {
        if(!json.has(USERBASENAME) || !json.has(USERNUMBERINGFORMATTER) || !json.has(STARTNUMBER) || !json.has(TARGETNUMBER)) {
          log.logWarning(CLASSNAME, "parseJSON", new StringBuilder("Error parsing user pattern '").append(json).append("' - Invalid data").toString());
          return null;
        }
        return new UserPattern(json.getString(USERBASENAME)
                                             ,json.getString(USERNUMBERINGFORMATTER)
                                             ,json.getInt(STARTNUMBER)
                                             ,json.getInt(TARGETNUMBER)
                                             );
      }catch(Exception e) {
        log.logWarning(CLASSNAME, "parseJSON", new StringBuilder("Error parsing user pattern '").append(json).append("' - ").append(e).append("\n").append(Util.getStacktrace(e)).toString());
        return null;
      }
    }
    
    /**
     * Writes the same four properties that parseJSON requires, so the output parses back to a
     * pattern with the same key.
     */
    public JSONObject toJSON() {
      JSONObject result = new JSONObject();
      result.put(USERBASENAME, this.userBaseName);
      result.put(USERNUMBERINGFORMATTER, this.userNumberingFormatter);
      result.put(STARTNUMBER, this.userStartNumber);
      result.put(TARGETNUMBER, this.userTargetNumber);
      return result;
    }
    
    
  }
  /**
   * In-memory copy of the patterns stored in the ConfigMap, built by init. The patterns list keeps
   * insertion order for toJSON, and patternsMap holds the same objects keyed by getKey so that
   * duplicates are rejected. Only addUserPatternInternal changes the two collections, and it
   * changes both together.
   */
  public static class UserPatterns {
    public static final String CLASSNAME = UserPatterns.class.getName();
    
    private ILog log;
    private EnvironmentInformation ocpEnv;
    
    /**
     * The order of this list is the order written to the ConfigMap and later reported by
     * getAddedUsers.
     */
    private List<UserPattern> patterns = new ArrayList<>();
    private Map<String, UserPattern> patternsMap = new HashMap<>();
    /**
     * Set by init when stored data exists but could not be read. addUserPattern then refuses to
     * run, because rewriting the ConfigMap from this empty state would replace the stored patterns
     * with the new one alone.
     */
    private boolean loadFailed = false;
    
    public UserPatterns(ILog log, EnvironmentInformation ocpEnv) {
      this.log = log;
      this.ocpEnv = ocpEnv;
    }
    
    /**
     * Compares by key text, so two separately built patterns with identical fields count as the
     * same; a null pattern throws NullPointerException here.
     */
    public boolean hasPattern(UserPattern pattern) {
      return this.patternsMap.containsKey(pattern.getKey());
    }
    
    /**
     * Persists the whole list to the ConfigMap each time a new pattern is added. A failed write
     * throws RuntimeException while the pattern stays in memory. A null or already known pattern
     * writes nothing. If the stored patterns could not be loaded, it throws before writing.
     */
    public void addUserPattern(UserPattern pattern) {
      if(this.loadFailed) throw new RuntimeException(new StringBuilder("Stored user patterns in ConfigMap '")
                                                         .append(GENERATEDUSERS_CONFIGMAP_NAME)
                                                         .append("' could not be loaded")
                                                         .toString());
      boolean added = addUserPatternInternal(pattern);
      if(added) {
        // The whole list, including the new pattern, is serialized, so createConfigMap receives
        // the full JSON array text and not just the new element; toString(1) indents by one space.
        String jsonStr = toJSON().toString(1);
        if (this.log.isFinestLoggable(CLASSNAME)) {
          log.logFinest(CLASSNAME, "addUserPattern", new StringBuilder("Stored pattern '").append(pattern.getKey()).append("', patterns are:\n").append(jsonStr).toString());
        }
        ConfigMap configMap = this.ocpEnv.getCP4BACluster().createConfigMap(this.log
                                      ,GENERATEDUSERS_CONFIGMAP_NAME
                                      ,GENERATEDUSERS_CONFIGMAP_FIELDNAME
                                      ,jsonStr
                                      ,true
                                     );
        // The in-memory lists already hold the pattern at this point. A caller that catches this
        // exception and retries with the same pattern therefore takes the already-stored branch
        // and writes nothing; a fresh init reloads the stored state.
        if(configMap.isFailure()) throw new RuntimeException(new StringBuilder("Error registering user pattern in ConfigMap '")
                                                                  .append(GENERATEDUSERS_CONFIGMAP_NAME)
                                                                  .append("' - Error: ")
                                                                  .append(configMap.getErrorMessage())
                                                                  .toString()
                                                             );
      }else {
        if (this.log.isFinestLoggable(CLASSNAME)) {
          log.logFinest(CLASSNAME, "addUserPattern", new StringBuilder("Skipped storing pattern '").append(pattern!=null ? pattern.getKey() : "-empty-").append("' - Already stored").toString());
        }
      }
    }
    
    /**
     * Adds to the list and the map in one step and returns true only for a non-null pattern whose
     * key is new. init calls it directly, so loading never writes back to the ConfigMap.
     */
    private boolean addUserPatternInternal(UserPattern pattern) {
      if(pattern==null) return false;
      if(!hasPattern(pattern)) {
        this.patterns.add(pattern);
        this.patternsMap.put(pattern.getKey(), pattern);
        return true;
      }
      this.log.logFinest(CLASSNAME, "addUserPattern", new StringBuilder("User Pattern '").append(pattern.getKey()).append("' already defined").toString());
      return false;
    }
    
    /**
     * Load all saved user patterns from ConfigMap 'deploymenttool-generateduser-info'/'patterns'
     * 
     * @param log
     * @param ocpEnv
     * @return
     */
    public static UserPatterns init(ILog log, EnvironmentInformation ocpEnv) {
      /**
       * Without an OCP environment, just return an empty UserPatterns object.
       */
      if(ocpEnv==null) return new UserPatterns(log, ocpEnv);
      // Declared outside the try so that the warning in the catch can show the raw text that
      // failed to parse.
      String jsonStr = null;
      try {
        UserPatterns result = new UserPatterns(log, ocpEnv);
        ConfigMap configMap = ocpEnv.getConfigMap(GENERATEDUSERS_CONFIGMAP_NAME);
        if(configMap.isFailure() || configMap.notFound()) {
          // A ConfigMap that does not exist yet (getConfigMap reports a 404 by this message) holds
          // no patterns; any other failure must not let addUserPattern overwrite the stored ones.
          result.loadFailed = !configMap.notFound() && !"ConfigMap not found".equals(configMap.getErrorMessage());
          return result;
        }
        // The ConfigMap exists; a missing patterns key means nothing has been registered yet, so
        // the result is empty and loadFailed stays false.
        jsonStr = configMap.getData(GENERATEDUSERS_CONFIGMAP_FIELDNAME);
        if(jsonStr==null) return result;
        // A value that is not a JSON array, or an element that is not an object, throws here and
        // falls into the catch, which produces a result with loadFailed set.
        JSONArray jsonArr = new JSONArray(jsonStr);
        int len = jsonArr.length();
        for(int i=0; i<len; i++) {
          UserPattern userPattern = UserPattern.parseJSON(log, jsonArr.getJSONObject(i));
          // parseJSON may return null, and keys already seen are dropped, so the result can hold
          // fewer patterns than the array has elements.
          result.addUserPatternInternal(userPattern);
        }
        return result;
      }catch(Exception e) {
        log.logWarning(CLASSNAME, "parseJSON", new StringBuilder("Error parsing user patterns '").append(jsonStr).append("' - ").append(e).append("\n").append(Util.getStacktrace(e)).toString());
        // A fresh object replaces the partly filled result, so no half-loaded patterns are
        // exposed; its loadFailed flag blocks later writes.
        UserPatterns failed = new UserPatterns(log, ocpEnv);
        failed.loadFailed = true;
        return failed;
      }
    }

    /**
     * Serializes the patterns in list order through each UserPattern.toJSON.
     */
    private JSONArray toJSON() {
      JSONArray result = new JSONArray();
      for(UserPattern pattern : this.patterns) {
        result.put(pattern.toJSON());
      }
      return result;
    }
  }

  
  private ILog log;
  /**
   * When true, commit sends the tracked changes to the directory server through
   * ocpEnv.updateLocalLDAP before it rewrites the stored LDIF. The ConfigMap constructors always
   * set it, and the file constructors always clear it.
   */
  protected boolean updateLDAPServerDirectly;
  /**
   * Gates commit: while false, commit returns a success result without writing anything. This
   * class only ever sets it to false, in the constructors and after a successful commit; it is
   * protected so that other classes in the package can raise it.
   */
  protected boolean isModified;
  /**
   * True for the file-based constructors, in which case commit throws IllegalArgumentException.
   */
  private boolean isDisconnected;
  /**
   * When set through setPwdBase64Encoded, addUser encodes the plain password before cloning the
   * template user.
   */
  private boolean pwdBase64Encoded;
  private boolean isPakdeployer;
  private boolean isStarterEnv;
  private ILDAPInfo ldapInfo;
  private EnvironmentInformation ocpEnv;
  private Secret secret;          //Secret holding 'ldap_user.ldif' is updated from this LDIFManager
  private ConfigMap configMap;    //ConfigMap holding '01-default-users.ldif' is updated from this LDIFManager
  /**
   * Receives one TopLevelChange for each add or remove made through this class; commit clears it
   * only after the server update succeeds.
   */
  protected LDIFChangeTracker changeTracker;
  
  /**
   * userBase, userDC and userNumberingFormatter compose numbered user DNs as userBase +
   * String.format(userNumberingFormatter, n) + userDC, which getFirstXUsers and the normal/admin
   * split use. userQualifier is the prefix that getAddedUsers puts before a pattern's base name.
   */
  private String userQualifier;
  private String userBase;
  private String userDC;
  private String userNumberingFormatter;

  /**
   * allEntries holds every parsed block in file order, including blocks that are neither users nor
   * groups; the other lists and maps hold only users or only groups. The maps are keyed by exact
   * CN and DN text, so a later entry with a duplicate CN replaces the earlier one in the CN map
   * while both stay in the lists.
   */
  public List<LDIFEntry> allEntries = new ArrayList<>();
  public List<LDIFEntry> userEntries = new ArrayList<>();
  public Map<String,LDIFEntry> userEntriesByCN = new HashMap<>();
  public Map<String,LDIFEntry> userEntriesByDN = new HashMap<>();
  public List<LDIFEntry> groupEntries = new ArrayList<>();
  public Map<String,LDIFEntry> groupEntriesByCN = new HashMap<>();
  public Map<String,LDIFEntry> groupEntriesByDN = new HashMap<>();
  
  /**
   * Reads one or two LDIF files from disk and parses their joined text. The instance is
   * disconnected, so lookups and edits work but commit throws. userBase must contain '=': the
   * qualifier is the text before the first '=', so "cn=usr" gives "cn", and without '='
   * substring(0, -1) throws StringIndexOutOfBoundsException.
   */
  public LDIFManager(ILog log
                    ,boolean isStarterEnv
                    ,boolean isPakDeployer
                    ,String ldifFile1
                    ,String ldifFile2
                    ,String userBase
                    ,String userDC
                    ,String userNumberingFormatter
                    ,boolean caseInsensitive
                    ) {
    boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
    this.changeTracker = new LDIFChangeTracker(log, this);
    this.isModified = false;
    this.isDisconnected = true;
    this.updateLDAPServerDirectly=false;
    this.isStarterEnv = isStarterEnv;
    this.isPakdeployer = isPakDeployer;
    this.pwdBase64Encoded = false;
    this.log = log;
    this.ocpEnv = null;
    this.secret = null;
    
    this.userQualifier = userBase.substring(0,userBase.indexOf("="));
    this.userBase = userBase;
    this.userDC = userDC;
    this.userNumberingFormatter = userNumberingFormatter;
    
    // ensureAbsolutePathForInput may rewrite the given path, so the error text shows the resolved
    // name and, when it differs, adds the name as given in parentheses.
    String fileName1 = FileUtil.ensureAbsolutePathForInput(ldifFile1, false, false);
    File file1 = new File(fileName1);
    if(!file1.exists()) {
      if(log.isSevereLoggable(CLASSNAME)) log.log(LogLevel.SEVERE
                                                  ,CLASSNAME
                                                  ,"Constructor"
                                                  ,new StringBuilder("LDIF file '")
                                                     .append(fileName1)
                                                     .append("'")
                                                     .append(!fileName1.equals(ldifFile1) ? new StringBuilder("(").append(ldifFile1).append(")").toString() : "")
                                                     .append(" does not exist")
                                                     .toString());
      // A missing file ends construction with RuntimeException after the severe log, and nothing
      // is parsed.
      throw new RuntimeException(new StringBuilder("LDIF file '")
                                    .append(fileName1)
                                    .append("'")
                                    .append(!fileName1.equals(ldifFile1) ? new StringBuilder("(").append(ldifFile1).append(")").toString() : "")
                                    .append(" does not exist")
                                    .toString()
                                    );
    }
    
    String fileName2 = null;
    // The second file is optional; null skips both its existence check and its read.
    if(ldifFile2!=null) {
      fileName2 = FileUtil.ensureAbsolutePathForInput(ldifFile2, false, false);
      File file2 = new File(fileName2);
      if(!file2.exists()) {
        if(log.isSevereLoggable(CLASSNAME)) log.log(LogLevel.SEVERE
                                                    ,CLASSNAME
                                                    ,"Constructor"
                                                    ,new StringBuilder("LDIF file '")
                                                       .append(fileName2)
                                                       .append("'")
                                                       .append(!fileName2.equals(ldifFile2) ? new StringBuilder("(").append(ldifFile2).append(")").toString() : "")
                                                       .append(" does not exist")
                                                       .toString());
        throw new RuntimeException(new StringBuilder("LDIF file '")
                                      .append(fileName2)
                                      .append("'")
                                      .append(!fileName2.equals(ldifFile2) ? new StringBuilder("(").append(ldifFile2).append(")").toString() : "")
                                      .append(" does not exist")
                                      .toString()
                                      );
      }
    }
    if(isFinestLoggable) log.logFinest(CLASSNAME, "Constructor", new StringBuilder("About to read first LDIF '").append(fileName1).append("'").toString());
    String ldifContent = null;
    try {
      ldifContent = FileUtil.readFileToString(fileName1);
    } catch (IOException e) {
      // The IOException is wrapped in an unchecked exception with the cause kept, so the
      // constructor declares no checked exceptions.
      throw new RuntimeException(new StringBuilder("LDIF file '")
                                    .append(fileName1)
                                    .append("' (")
                                    .append(ldifFile1)
                                    .append(") could not be read ")
                                    .toString(), e);
    }
    if(fileName2!=null) {
      if(isFinestLoggable) log.logFinest(CLASSNAME, "Constructor", new StringBuilder("About to read second LDIF '").append(fileName2).append("'").toString());
      String ldifContent2 = null;
      try {
        ldifContent2 = FileUtil.readFileToString(fileName2);
      } catch (IOException e) {
        throw new RuntimeException(new StringBuilder("LDIF file '")
                                      .append(fileName2)
                                      .append("' (")
                                      .append(ldifFile2)
                                      .append(") could not be read ")
                                      .toString(), e);
      }
      // The two contents are joined with no separator, so the first file must end with a line
      // break for its last line to stay apart from the second file's first line.
      ldifContent = new StringBuilder(String.valueOf(ldifContent)).append(ldifContent2).toString();
    }
    // Parsing runs inside the constructor, so the entry lists and indexes are filled before any
    // other method is called.
    parseLDIF(ldifContent, caseInsensitive);
  }
  
  /**
   * Reads a single file, such as ldapsearch output, whose trailing summary parseLDIF cuts off at
   * the "# search result" line. Neither the starter nor the isPakdeployer flag is set, so
   * getUserOrg and the related getters fall back to the STARTER_ values.
   */
  public LDIFManager(ILog log
                    ,String ldapsearchLdifFile
                    ,String userBase
                    ,String userDC
                    ,String userNumberingFormatter
                    ,boolean caseInsensitive
                    ) {
    boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
    this.changeTracker = new LDIFChangeTracker(log, this);
    this.isModified = false;
    this.isDisconnected = true;
    this.updateLDAPServerDirectly=false;
    this.isStarterEnv = false;
    this.isPakdeployer = false;
    this.pwdBase64Encoded = false;
    this.log = log;
    this.ocpEnv = null;
    this.secret = null;
    
    this.userQualifier = userBase.substring(0,userBase.indexOf("="));
    this.userBase = userBase;
    this.userDC = userDC;
    this.userNumberingFormatter = userNumberingFormatter;
    
    String fileName = FileUtil.ensureAbsolutePathForInput(ldapsearchLdifFile, false, false);
    File file = new File(fileName);
    if(!file.exists()) {
      if(log.isSevereLoggable(CLASSNAME)) log.log(LogLevel.SEVERE
                                                  ,CLASSNAME
                                                  ,"Constructor"
                                                  ,new StringBuilder("LDIF file '")
                                                     .append(fileName)
                                                     .append("'")
                                                     .append(!fileName.equals(ldapsearchLdifFile) ? new StringBuilder("(").append(ldapsearchLdifFile).append(")").toString() : "")
                                                     .append(" does not exist")
                                                     .toString());
      throw new RuntimeException(new StringBuilder("LDIF file '")
                                    .append(fileName)
                                    .append("'")
                                    .append(!fileName.equals(ldapsearchLdifFile) ? new StringBuilder("(").append(ldapsearchLdifFile).append(")").toString() : "")
                                    .append(" does not exist")
                                    .toString()
                                    );
    }
    if(isFinestLoggable) log.logFinest(CLASSNAME, "Constructor", new StringBuilder("About to read first LDIF '").append(fileName).append("'").toString());
    String ldifContent = null;
    try {
      ldifContent = FileUtil.readFileToString(fileName);
    } catch (IOException e) {
      throw new RuntimeException(new StringBuilder("LDIF file '")
                                    .append(fileName)
                                    .append("'")
                                    .append(!fileName.equals(ldapsearchLdifFile) ? new StringBuilder("(").append(ldapsearchLdifFile).append(")").toString() : "")
                                    .append("could not be read ")
                                    .toString(), e);
    }
    parseLDIF(ldifContent, caseInsensitive);
  }
  
  
  /**
   * This LDIF Manager is used for Starter environments to parse the contents of Secret 'ldap_user.ldif'.
   * 
   * @param log
   * @param ocpEnv
   * @param updateLDAPServerDirectly
   * @param secret
   * @param ldapInfo
   * @param ldifContent
   * @param caseInsensitive
   */
  public LDIFManager(ILog log
                    ,EnvironmentInformation ocpEnv
                    ,boolean updateLDAPServerDirectly
                    ,Secret secret
                    ,ILDAPInfo ldapInfo
                    ,String ldifContent
                    ,boolean caseInsensitive
                    ){
    // Keeps secret, ocpEnv and ldapInfo so that commit can write back. The user DN parts are fixed
    // to the STARTER_ layout whatever the content holds. Here userQualifier keeps the '='
    // ("uid="), so getAddedUsers builds prefixes such as uid=usr.
    if (log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "Constructor", new StringBuilder("Building object from Secret '")
                                                                                         .append(secret != null ? secret.getName() : "-not specified-")
                                                                                         .append("' (")
                                                                                         .append(secret != null ? secret.getNamespace() : "-not specified-")
                                                                                         .append(")")
                                                                                         .toString());
    this.changeTracker = new LDIFChangeTracker(log, this);
    this.isModified = false;
    this.isDisconnected = false;
    this.updateLDAPServerDirectly=updateLDAPServerDirectly;
    this.pwdBase64Encoded = false;
    this.isStarterEnv = true;
    this.isPakdeployer = false;
    this.ldapInfo = ldapInfo;
    this.log = log;
    this.ocpEnv = ocpEnv;
    this.secret = secret;
    this.userQualifier = "uid=";
    this.userBase = new StringBuilder(this.userQualifier).append("user").toString();
    this.userDC = STARTER_USERDC;
    this.userNumberingFormatter = STARTER_USERNUMBERINGFORMATTER;
    parseLDIF(ldifContent, caseInsensitive);
  }
  
  /**
   * Same as LDIFManager(ILog log, EnvironmentInformation ocpEnv, boolean updateLDAPServerDirectly, Secret secret, ILDAPInfo ldapInfo, String ldifContent, boolean caseInsensitive)
   * but the LDIF content is provided as a list of LDIF lines
   *  
   * @param log
   * @param ocpEnv
   * @param updateLDAPServerDirectly
   * @param secret
   * @param ldapInfo
   * @param ldifContent
   * @param caseInsensitive
   */
  public LDIFManager(ILog log
                    ,EnvironmentInformation ocpEnv
                    ,boolean updateLDAPServerDirectly
                    ,Secret secret
                    ,ILDAPInfo ldapInfo
                    ,List<String> ldifContent
                    ,boolean caseInsensitive
                    ){
    // Same setup as the String variant; the given lines are parsed as they are, without splitting.
    if (log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "Constructor", new StringBuilder("Building object from OpenLDAP state using Secret '")
                                                                                         .append(secret != null ? secret.getName() : "-not specified-")
                                                                                         .append("' (")
                                                                                         .append(secret != null ? secret.getNamespace() : "-not specified-")
                                                                                         .append(")")
                                                                                         .toString());
    this.changeTracker = new LDIFChangeTracker(log, this);
    this.isModified = false;
    this.isDisconnected = false;
    this.updateLDAPServerDirectly=updateLDAPServerDirectly;
    this.pwdBase64Encoded = false;
    this.isStarterEnv = true;
    this.isPakdeployer = false;
    this.ldapInfo = ldapInfo;
    this.log = log;
    this.ocpEnv = ocpEnv;
    this.secret = secret;
    this.userQualifier = "uid=";
    this.userBase = new StringBuilder(this.userQualifier).append("user").toString();
    this.userDC = STARTER_USERDC;
    this.userNumberingFormatter = STARTER_USERNUMBERINGFORMATTER;
    parseLDIF(ldifContent, caseInsensitive);
  }
  
  /**
   * This LDIF Manager is used for Pakdeployer to parse the contents of ConfigMap '01-default-users.ldif'.
   * The constructor is invoked with the content of ConfigMap '01-default-users.ldif'
   * 
   * @param log
   * @param ocpEnv
   * @param configMap
   * @param ldapInfo
   * @param ldifContent
   * @param caseInsensitive
   */
  public LDIFManager(ILog log
                    ,EnvironmentInformation ocpEnv
                    ,ConfigMap configMap
                    ,ILDAPInfo ldapInfo
                    ,String ldifContent
                    ,boolean caseInsensitive
                    ){
    // Always updates the server directly, and commit writes back to configMap under the key
    // 01-default-users.ldif. secret stays null, and commit relies on that to choose the ConfigMap
    // branch.
    if (log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "Constructor", new StringBuilder("Building object from OpenLDAP state using ConfigMap '")
        .append(configMap != null ? configMap.getName() : "-not specified-")
        .append("' (")
        .append(configMap != null ? configMap.getNamespace() : "-not specified-")
        .append(")")
        .toString());
    this.changeTracker = new LDIFChangeTracker(log, this);
    this.isModified = false;
    this.isDisconnected = false;
    this.updateLDAPServerDirectly=true;
    this.isStarterEnv = false;
    this.isPakdeployer = true;
    this.ldapInfo = ldapInfo;
    this.pwdBase64Encoded = false;
    this.log = log;
    this.ocpEnv = ocpEnv;
    this.configMap = configMap;
    this.userQualifier = "uid=";
    this.userBase = new StringBuilder(this.userQualifier).append(PAKDEPLOYER_USERBASENAME).toString();
    this.userDC = PAKDEPLOYER_USERDC;
    this.userNumberingFormatter = PAKDEPLOYER_USERNUMBERINGFORMATTER;
    parseLDIF(ldifContent, caseInsensitive);
  }
  
  /**
   * Same as LDIFManager(ILog log, EnvironmentInformation ocpEnv, ConfigMap configMap, ILDAPInfo ldapInfo, String ldifContent, boolean caseInsensitive)
   * but the LDIF content is provided as a list of LDIF lines
   *  
   * @param log
   * @param ocpEnv
   * @param configMap
   * @param ldapInfo
   * @param ldifContent
   * @param caseInsensitive
   */
  public LDIFManager(ILog log
                    ,EnvironmentInformation ocpEnv
                    ,ConfigMap configMap
                    ,ILDAPInfo ldapInfo
                    ,List<String> ldifContent
                    ,boolean caseInsensitive
                    ){
    // Same setup as the String variant of the ConfigMap constructor, with the given lines parsed
    // without splitting.
    if (log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "Constructor", new StringBuilder("Building object from OpenLDAP state using ConfigMap '")
        .append(configMap != null ? configMap.getName() : "-not specified-")
        .append("' (")
        .append(configMap != null ? configMap.getNamespace() : "-not specified-")
        .append(")")
        .toString());
    this.changeTracker = new LDIFChangeTracker(log, this);
    this.isModified = false;
    this.isDisconnected = false;
    this.updateLDAPServerDirectly=true;
    this.isStarterEnv = false;
    this.isPakdeployer = true;
    this.ldapInfo = ldapInfo;
    this.pwdBase64Encoded = false;
    this.log = log;
    this.ocpEnv = ocpEnv;
    this.configMap = configMap;
    this.userQualifier = "uid=";
    this.userBase = new StringBuilder(this.userQualifier).append(PAKDEPLOYER_USERBASENAME).toString();
    this.userDC = PAKDEPLOYER_USERDC;
    this.userNumberingFormatter = PAKDEPLOYER_USERNUMBERINGFORMATTER;
    parseLDIF(ldifContent, caseInsensitive);
  }
  
  
  public void updateLogger(ILog log) {
    this.log = log; 
  }
  
  public boolean isModified() {
    return this.isModified;
  }
  
  public boolean isPakDeployerEnv() { return this.isPakdeployer; }
  
  public boolean isStarterEnv() { return this.isStarterEnv; }
  
  public boolean isUpdateLDAPServerDirectly() { return this.updateLDAPServerDirectly; }
  
  public boolean isPwdBase64Encoded() { return this.pwdBase64Encoded; }
  /**
   * Protected, so only classes in the package and subclasses switch encoding; it affects only
   * users added afterwards.
   */
  protected void setPwdBase64Encoded(boolean value) { this.pwdBase64Encoded = value; }
  
  /**
   * Parse the LDIF content, both from OCP and PD environments.<br>
   * The parsed LDIF is stored in Java objects for processing
   *  
   * @param ldifContent
   * @param caseInsensitive
   */
  private void parseLDIF(String ldifContent, boolean caseInsensitive) { 
    // Splits on CRLF, LF or a lone CR, so text with any line-ending style yields the same lines;
    // String.split drops trailing empty lines.
    String[] lines = ldifContent.split("\\r?\\n|\\r");
    parseLDIF(Arrays.asList(lines), caseInsensitive);
  }
  
  /**
   * Works in three passes: it filters the source lines, groups the remaining lines into entries at
   * blank lines, and then links group members to their user and group entries.
   */
  private void parseLDIF(List<String> sourceLines, boolean caseInsensitive) {
    boolean isExplicitFinestLoggable =log.isExplicitFinestLoggable(CLASSNAME);
    boolean foundFirstEntry=false;
    int len = sourceLines.size();
    List<String> linesList = new ArrayList<>(len);
    for(int i=0; i<len; i++) {
      String line = sourceLines.get(i);
      // Everything from a line equal to "# search result" (ignoring case) onward is ignored, which
      // removes the summary that ldapsearch appends.
      if(line.equalsIgnoreCase("# search result")) break;
      // Comment lines are dropped even when they are indented.
      if(line.trim().startsWith("#")) continue;
      int lineLen = line.length();
      // Blank lines before the first line starting with "dn:" are dropped, so leading blank lines
      // do not form an empty first entry; after that, blank lines are kept as entry separators.
      if(!foundFirstEntry && line.startsWith("dn:")) foundFirstEntry=true;
      if(lineLen>0 || (lineLen==0 && foundFirstEntry)) linesList.add(line);
    }
    if(isExplicitFinestLoggable) {
      StringBuilder sb = new StringBuilder();
      for(String line : linesList) {
        sb.append(line).append("\n");
      }
      log.logDebug(CLASSNAME, "parseLDIF", new StringBuilder("Removed all comment and extra lines:\n").append(sb.toString()).toString());
    }
    LDIFEntry entry = new LDIFEntry(this, caseInsensitive);
    len = linesList.size();
    // The loop runs one step past the end with a null line, which acts as a final blank line and
    // completes the last entry even when the input does not end with one. For lines [dn:A, x, "",
    // dn:B, y], A is completed at index 2 and B at index 5.
    for(int i=0; i<=len; i++) {
      String line = i==len ? null : linesList.get(i);
      if(line==null || line.length()==0) {
        // completedReading is called before the entry is classified as user or group and indexed
        // by CN and DN.
        entry.completedReading();
        this.allEntries.add(entry);
        if(entry.isUser()) {
          this.userEntries.add(entry);
          this.userEntriesByCN.put(entry.getCN(), entry);
          this.userEntriesByDN.put(entry.getDN(), entry);
        }else if(entry.isGroup()) {
          this.groupEntries.add(entry);
          this.groupEntriesByCN.put(entry.getCN(), entry);
          this.groupEntriesByDN.put(entry.getDN(), entry);
        }
        entry = new LDIFEntry(this, caseInsensitive);
      }else {
        entry.addLine(line);
      }
    }
    if(entry.isInitialized()) {
      this.allEntries.add(entry);
      if(entry.isUser()) {
        this.userEntries.add(entry);
      }else if(entry.isGroup()) {
        this.groupEntries.add(entry);
      }
      if(isExplicitFinestLoggable) log.logDebug(CLASSNAME, "parseLDIF", new StringBuilder("Parsed entry:")
                                                                               .append(entry.getDN())
                                                                               .append("(")
                                                                               .append(entry.isGroup() ? "Group" : "User")
                                                                               .append(")").toString());
      
    }
   
    // Memberships are linked only after every entry exists, because a group may list members that
    // are defined later in the text. Each member DN is looked up first as a user and then as a
    // group; a DN that matches neither is skipped.
    for(LDIFEntry group : this.groupEntries) {
      List<String> members = group.getMembers();
      for(String member : members) {
        LDIFEntry user = this.userEntriesByDN.get(member);
        if(user != null) {
          user.addMembership(group);
        }else {
          LDIFEntry subGroup = this.groupEntriesByDN.get(member);
          if (subGroup != null) {
            subGroup.addMembership(group);
          }
        }
      }
    }
    // The admin and normal counts are computed only when finest logging is enabled.
    if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "parseLDIF", new StringBuilder("Completed parsing LDIF data. Found '")
                                               .append(this.userEntries.size()).append("' users (")
                                               .append(getAllAdminUsers().size()).append(" admins, ")
                                               .append(getAllNormalUsers().size()).append(" regular users) and '")
                                               .append(this.groupEntries.size()).append("' groups")
                                               .toString());
  }
  
  /**
   * Returns the highest uidNumber among the users, or -1 when there are none. Users with 5001 and
   * 5003 give 5003, so addUser assigns 5004.
   */
  public long getLatestUidNumber() {
    long result=-1;
    for(LDIFEntry user : this.userEntries) {
      long uidNumber = user.getUIDNumberLong();
      if(uidNumber>result) result=uidNumber;
    }
    return result;
  }
  
  public String getUserMailDomain() {
    if(this.userEntries.isEmpty()) return null;
    String mail = this.userEntries.get(0).getValue("mail");
    if(mail==null) return null;
    Matcher matcher = MAILDOMAINPATTERN.matcher(mail);
    if(matcher.find() && matcher.groupCount()>0) return new StringBuilder("@").append(matcher.group(1)).toString();
    return null;
  }
  
  /**
   * Lookups use the exact key text; for a CN shared by several entries, the entry indexed last is
   * returned.
   */
  public LDIFEntry getUserByCN(String cn) {
    return this.userEntriesByCN.get(cn);
  }
  public LDIFEntry getUserByDN(String dn) {
    return this.userEntriesByDN.get(dn);
  }
  public LDIFEntry getGroupByCN(String cn) {
    return this.groupEntriesByCN.get(cn);
  }
  public LDIFEntry getGroupByDN(String dn) {
    return this.groupEntriesByDN.get(dn);
  }
  /**
   * Returns a new list with users first, then groups; entries that are neither are left out,
   * unlike allEntries.
   */
  public List<LDIFEntry> getAllUsersAndGroups(){
    List<LDIFEntry> result = new ArrayList<>();
    result.addAll(this.userEntries);
    result.addAll(this.groupEntries);
    return result;
  }
  
  /**
   * Returns the live internal list; changing it directly bypasses the indexes and the change
   * tracker.
   */
  public List<LDIFEntry> getAllGroups(){
    return this.groupEntries;
  }
  public List<LDIFEntry> getAllUsers(){
    return this.userEntries;
  }
  /**
   * Returns the gidNumber of the first user, or null when there are no users.
   */
  public String getUserGidNumber() {
    if(this.userEntries.isEmpty()) return null;
    return this.userEntries.get(0).getValue("gidNumber");
  }
  
  public boolean hasUserByDN(String dn) {
    if(this.userEntriesByDN.get(dn) != null) return true;
    return false;
  }
  
  public boolean hasGroupByDN(String dn) {
    if(this.groupEntriesByDN.get(dn) != null) return true;
    return false;
  }
  
  /**
   * Same as addUser(String dn, String uid, String cn, String sn, String displayName, String userpwd, String homeDirectory, String mail, Map<String, String> additionalAttributes)
   * but without any additional attributes
   * 
   * @param dn
   * @param uid
   * @param cn
   * @param sn
   * @param displayName
   * @param userpwd
   * @param homeDirectory
   * @param mail
   * @return
   */
  public LDIFEntry addUser(String dn, String uid, String cn, String sn, String displayName, String userpwd, String homeDirectory, String mail) {
    return addUser(dn, uid, cn, sn, displayName, userpwd, homeDirectory, mail, null);
  }
  
  
  /**
   * Add a new user.<br>
   * A dummy user must be configured in the configuration, to which the new user will be based on.<br>
   * This methods handles all concerns including object reference management (ensure correct group membership).<br>
   * If the user DN already exists, an Exception is thrown
   * 
   * @param dn
   * @param uid
   * @param cn
   * @param sn
   * @param displayName
   * @param userpwd
   * @param homeDirectory
   * @param mail
   * @param additionalAttributes the map may contain additional attributes to be added
   * @return
   */
  public LDIFEntry addUser(String dn, String uid, String cn, String sn, String displayName, String userpwd, String homeDirectory, String mail, Map<String,String> additionalAttributes) {
    // Rejects a DN that is already present. Only the exact DN text is compared, so a DN that
    // differs in case or spacing is treated as a new user.
    if(this.userEntriesByDN.get(dn) != null) throw new IllegalArgumentException(new StringBuilder("User with DN '")
                                                                                     .append(dn)
                                                                                     .append("' already exists")
                                                                                     .toString()
                                                                                ); 
    // When the flag is set, the password is Base64-encoded from its UTF-8 bytes before cloning.
    if(this.pwdBase64Encoded) userpwd = Base64.getEncoder().encodeToString(userpwd.getBytes(StandardCharsets.UTF_8));
    // The new uidNumber is one above the current maximum. The clone source below needs at least
    // one parsed user, so a manager with no users throws IndexOutOfBoundsException there.
    String uidNumber =  String.valueOf(getLatestUidNumber()+1);
    // The first parsed user serves as the template: cloneUser copies it with the given values, so
    // the directory must already hold a user.
    LDIFEntry user = this.userEntries.get(0).cloneUser(dn, uid, cn, sn, displayName, userpwd, uidNumber, homeDirectory, mail,additionalAttributes);
    // The user joins userEntries and both indexes, so externalize, which reads userEntries,
    // includes it; the ADD change recorded next is what commit later applies to the server.
    this.userEntries.add(user);
    this.userEntriesByCN.put(user.getCN(), user);
    this.userEntriesByDN.put(user.getDN(), user);
    this.changeTracker.addChange(new LDIFChangeTracker.TopLevelChange(user, LDIFChangeTracker.CHANGETYPE.ADD));
    if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "addUser", new StringBuilder("Added user with DN '")
                                                                                .append(dn)
                                                                                .append("'")
                                                                                .toString());
    return user;
  }
  
  
  /**
   * Clones the first group as the template, so at least one group must already exist. members
   * holds DNs and must not be null, because the linking loop iterates it; each member DN that
   * resolves to a known user or group gets this group added as a membership.
   */
  public LDIFEntry addGroup(String dn, String cn, List<String> members) {
    if(this.groupEntriesByDN.get(dn) != null) throw new IllegalArgumentException(new StringBuilder("Group with DN '")
                                                                                      .append(dn)
                                                                                      .append("' already exists")
                                                                                      .toString()
                                                                                 ); 
    LDIFEntry group = this.groupEntries.get(0).cloneGroupInternal(dn, cn, members);
    this.groupEntries.add(group);
    this.groupEntriesByCN.put(group.getCN(), group);
    this.groupEntriesByDN.put(group.getDN(), group);
    
    //update all group memberships
    for(String member : members) {
      LDIFEntry user = this.userEntriesByDN.get(member);
      if(user != null) {
        user.addMembership(group);
      }else {
        LDIFEntry subGroup = this.groupEntriesByDN.get(member);
        if (subGroup != null) {
          subGroup.addMembership(group);
        }
      }
    }
    this.changeTracker.addChange(new LDIFChangeTracker.TopLevelChange(group, LDIFChangeTracker.CHANGETYPE.ADD));
    if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "addGroup", new StringBuilder("Added group with DN '")
                                                                                .append(dn)
                                                                                .append("'")
                                                                                .toString());
    return group;
  }
  
  /**
   * Registers a group built elsewhere, for example by cloneGroup, without cloning it; the group's
   * own getMembers list drives the membership links. A duplicate DN throws before any state
   * changes.
   */
  public LDIFEntry addGroup(LDIFEntry group) {
    if(this.groupEntriesByDN.get(group.getDN()) != null) throw new IllegalArgumentException(new StringBuilder("Group with DN '")
                                                                                           .append(group.getDN())
                                                                                           .append("' already exists")
                                                                                           .toString()
                                                                                          ); 
    this.groupEntries.add(group);
    this.groupEntriesByCN.put(group.getCN(), group);
    this.groupEntriesByDN.put(group.getDN(), group);
    List<String> members = group.getMembers();
    for(String member : members) {
      LDIFEntry user = this.userEntriesByDN.get(member);
      if(user != null) {
        user.addMembership(group);
      }else {
        LDIFEntry subGroup = this.groupEntriesByDN.get(member);
        if (subGroup != null) {
          subGroup.addMembership(group);
        }
      }
    }
    this.changeTracker.addChange(new LDIFChangeTracker.TopLevelChange(group, LDIFChangeTracker.CHANGETYPE.ADD));
    if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "addGroup", new StringBuilder("Added group with DN '")
                                                                                .append(group.getDN())
                                                                                .append("'")
                                                                                .toString());
    return group;
  }
  
  /**
   * Unlinks the user from each group that lists it before dropping it from every list and index,
   * so externalized groups no longer name its DN. An unknown DN returns null and records no
   * change.
   */
  public LDIFEntry removeUserByDN(String dn) {
    LDIFEntry user = getUserByDN(dn);
    if(user != null) {
      List<LDIFEntry> memberInGroup = user.getMemberOf();
      if(memberInGroup != null) {
        for(LDIFEntry group : memberInGroup) {
          group.removeMember(user);
        }
      }
      this.allEntries.remove(user);
      this.userEntries.remove(user);
      this.userEntriesByDN.remove(dn);
      this.userEntriesByCN.remove(user.getCN());
      this.changeTracker.addChange(new LDIFChangeTracker.TopLevelChange(user, LDIFChangeTracker.CHANGETYPE.DELETE));
      if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "removeUserByDN", new StringBuilder("Removed user with DN '")
                                                                                        .append(dn)
                                                                                        .append("'")
                                                                                        .toString());
    }
    return user;
  }
  
  
  /**
   * Unlinks the group from its user members and from its parent groups, then drops it and records
   * a DELETE change. An unknown DN returns null and changes nothing.
   */
  public LDIFEntry removeGroupByDN(String dn) {
    LDIFEntry group = getGroupByDN(dn);
    if(group != null) {
      List<String> members = group.getMembers();
      if(members != null) {
        for(String user : members) {
          LDIFEntry userObj = this.userEntriesByDN.get(user);
          if(userObj != null) {
            userObj.removeMembership(group);
          }
        }
      }
      List<LDIFEntry> parentGroups = group.getMemberOf();
      if(parentGroups != null) {
        for(LDIFEntry parent : parentGroups) {
          parent.removeMember(group);
        }
      }
      this.allEntries.remove(group);
      this.groupEntries.remove(group);
      this.groupEntriesByDN.remove(dn);
      this.groupEntriesByCN.remove(group.getCN());
      this.changeTracker.addChange(new LDIFChangeTracker.TopLevelChange(group, LDIFChangeTracker.CHANGETYPE.DELETE));
    }
    return group;
  }
  
  
  
  /**
   * Get the first 'x' users.
   * For Pakdeployer based environment, the first user cpuser is always retrieved.
   * 
   * @param number
   * @return
   */
  public List<LDIFEntry> getFirstXUsers(int number){
    List<LDIFEntry> result = new ArrayList<>();
    LDIFEntry user = null;
    // In isPakdeployer mode the unnumbered base user (userBase + userDC) comes first and counts
    // toward number; with number 3 and cpuser, cpuser1 and cpuser2 present, those three are
    // returned.
    if(isPakdeployer) {
      user = this.userEntriesByDN.get(new StringBuilder(String.valueOf(this.userBase)).append(this.userDC).toString());
      //user cpuser
      if(user != null) {
        result.add(user);
        number--;
      }
    }
    // Numbers start at 1, and the scan stops at the first missing DN. With user1, user2 and user4
    // present and number 5, only user1 and user2 are returned; a number of 0 or less adds nothing
    // here.
    for(int i=1; i<number+1; i++) {
      String userId = new StringBuilder(String.valueOf(this.userBase)).append(String.format(this.userNumberingFormatter, i)).append(this.userDC).toString();
      user = this.userEntriesByDN.get(userId);
      if(user==null) break;
      result.add(user);
    }
    return result;
  }
  
  /**
   * Runs the same scan with DN parts supplied by the caller, which are concatenated in order.
   * "uid=" and "usr" with "%03d" give uid=usr001, uid=usr002 and so on, each followed by this
   * manager's userDC.
   */
  public List<LDIFEntry> getFirstXUsers(String userBaseAttr, String userBase,String userNumberingFormatter, int number){
    List<LDIFEntry> result = new ArrayList<>();
    LDIFEntry user = null;
    for(int i=1; i<number+1; i++) {
      String userId = new StringBuilder(String.valueOf(userBaseAttr)).append(userBase).append(String.format(userNumberingFormatter, i)).append(this.userDC).toString();
      user = this.userEntriesByDN.get(userId);
      if(user==null) break;
      result.add(user);
    }
    return result;
  }

  /**
   * Result of getAddedUsers: the patterns in their stored order plus the users found for each
   * pattern. getList looks up by the same UserPattern instance that getIterator returns; a newly
   * built pattern with equal values finds nothing and gets null.
   */
  public static class AddedUsers{
    //the order of the registered patterns is maintained in this list.
    //the map defines for each pattern the list of registered users
    List<UserPattern> userPatterns;
    Map<UserPattern,List<LDIFEntry>> userPatternsMap;
    public AddedUsers(List<UserPattern> userPatterns, Map<UserPattern,List<LDIFEntry>> userPatternsMap) {
      this.userPatterns = userPatterns;
      this.userPatternsMap = userPatternsMap;
    }
    
    public Iterator<UserPattern> getIterator(){
      return this.userPatterns.iterator();
    }
    
    public List<LDIFEntry> getList(UserPattern userPattern){
      return this.userPatternsMap.get(userPattern);
    }
  }
  
  
  /**
   * Get the users created from the registered user patterns, at most 50 per pattern.
   * 
   * @return
   */
  public AddedUsers getAddedUsers(){
    List<UserPattern> resultList = new ArrayList<>();
    Map<UserPattern,List<LDIFEntry>> resultMap = new HashMap<>();
    // Patterns are reloaded from the ConfigMap on every call. Without ocpEnv the list is empty,
    // and a failed load also gives an empty list, because loadFailed only blocks writing.
    UserPatterns userPatterns = UserPatterns.init(this.log, this.ocpEnv);
    for(UserPattern pattern : userPatterns.patterns) {
      List<LDIFEntry> patternUsers = new ArrayList<>();
      // max is the exclusive loop bound: the full range when it spans fewer than 50 numbers,
      // otherwise the first 50. Start 1 and target 10 give 10 < 50, so max is 11 and numbers 1 to
      // 10 are probed. Start 1 and target 120 give max 51, so numbers 1 to 50 are probed.
      int max = (pattern.userTargetNumber+1-pattern.userStartNumber) < GENERATEDUSERS_MAX_RETURNNUMBER ? (pattern.userTargetNumber+1) : pattern.userStartNumber + GENERATEDUSERS_MAX_RETURNNUMBER;
      // DNs are rebuilt as userQualifier + base name + formatted number + userDC; qualifier
      // "uid=", base "usr", "%03d" and number 7 give uid=usr007 followed by userDC.
      String prefix = new StringBuilder(String.valueOf(this.userQualifier)).append(pattern.userBaseName) .toString();
      String postfix = this.userDC;
      String userId;
      LDIFEntry user;
      for(int i=pattern.userStartNumber; i<max; i++) {
        userId = new StringBuilder(prefix).append(String.format(pattern.userNumberingFormatter, i)).append(postfix).toString();
        user = this.userEntriesByDN.get(userId);
        // Missing numbers are skipped rather than ending the scan, unlike getFirstXUsers, so a
        // list can be shorter than the probed range.
        if(user!=null) patternUsers.add(user);
      }
      resultMap.put(pattern, patternUsers);
      resultList.add(pattern);
    }
    return new AddedUsers(resultList, resultMap);
  }  
  
  
  /**
   * A user counts as normal when its DN starts with userBase; this is a plain prefix test, so
   * "uid=cpuser" also matches uid=cpuser12. In isPakdeployer mode, users outside that prefix are
   * normal too unless employeeType is exactly "admin", compared case-sensitively.
   */
  public List<LDIFEntry> getAllNormalUsers(){ 
    List<LDIFEntry> result = new ArrayList<>();
    String employeeType = null;
    for(LDIFEntry entry : this.userEntries) {
      if(entry.getDN().startsWith(this.userBase) ) {
        result.add(entry);
      }else {
        if(isPakdeployer) {
          employeeType = entry.getValue("employeeType");
          if(employeeType == null || !"admin".equals(employeeType) ) {
            result.add(entry);
          }
        }
      }
    }
    return result; 
  }
  
  public List<String> getAllNormalUsersCN(){ 
    List<String> result = new ArrayList<>();
    List<LDIFEntry> users = getAllNormalUsers();
    for(LDIFEntry user : users) {
      result.add(user.getCN());
    }
    return result; 
  }
  
  /**
   * Admins are users whose DN does not start with userBase. In isPakdeployer mode, a user under
   * the prefix is also included when employeeType equals "admin".
   */
  public List<LDIFEntry> getAllAdminUsers(){
    List<LDIFEntry> result = new ArrayList<>();
    String employeeType = null;
    for(LDIFEntry entry : this.userEntries) {
      if(!entry.getDN().startsWith(this.userBase) ) {
        result.add(entry);
      }else {
        if(isPakdeployer) {
        employeeType = entry.getValue("employeeType");
          if(employeeType != null && "admin".equals(employeeType) ) {
            result.add(entry);
          }
        }
      }
    }
    return result;
  }
  
  public String externalize() {
    return externalize(false);
  }
  
  /**
   * Rebuilds LDIF text from userEntries and then groupEntries, with one blank line between entries
   * and none after the last; entries that are neither users nor groups are omitted. dontEncodePwd
   * is passed as the second argument of each entry's externalizeAsLDIF.
   */
  public String externalize(boolean dontEncodePwd) {
    StringBuilder sb = new StringBuilder();
    List<LDIFEntry> all = new ArrayList<>(this.userEntries);
    all.addAll(this.groupEntries);
    int len = all.size();
    for(int i=0; i<len; i++) {
      LDIFEntry entry = all.get(i);
      sb.append(entry.externalizeAsLDIF(false, dontEncodePwd));
      if(i<len-1) sb.append("\n\n");
    }
    return sb.toString();
  }
  public String externalizeChanges() {
    return this.changeTracker.externalize();
  }
  /**
   * Throws when the instance came from files, has no ocpEnv, or has neither a secret nor a
   * configMap. Returns a skipped success when isModified is false. maxNumExecutionAttempts,
   * sleepInSecBetweenAttempts and simulateOnly are passed to updateLocalLDAP unchanged.
   */
  public LDIFCommitResult commit(int maxNumExecutionAttempts, int sleepInSecBetweenAttempts, boolean simulateOnly) {
    if(log.isFinestLoggable(CLASSNAME)) log.log(LogLevel.FINEST
                                                ,CLASSNAME
                                                ,"commit"
                                                ,new StringBuilder(">> Entry - isModified '")
                                                   .append(this.isModified)
                                                   .append("', isDisconnected '")
                                                   .append(this.isDisconnected)
                                                   .append("', is ocpEnv available '")
                                                   .append(this.ocpEnv != null)
                                                   .append("', is secret set '")
                                                   .append(this.secret != null)
                                                   .append("', is ConfigMap set '")
                                                   .append(this.configMap != null)
                                                   .append("', simulateOnly '")
                                                   .append(simulateOnly)
                                                   .append("'")
                                                   .toString()
                                                );
    if(this.isDisconnected || this.ocpEnv==null || (this.secret==null && configMap==null) ) throw new IllegalArgumentException("Unable to commit as not connected to OCP environment");
    // The skip message names ldap_user.ldif for both storage types.
    if(!this.isModified) return new LDIFCommitResult(true, true, new StringBuilder("Skipped updating ").append(this.secret != null ? "secret" : "ConfigMap").append("'").append("ldap_user.ldif").append("' - Content is unchanged").toString());
    if(log.isFinestLoggable(CLASSNAME)) log.log(LogLevel.FINEST
                                                ,CLASSNAME
                                                ,"commit"
                                                ,new StringBuilder("Content of LDIF to store in ")
                                        .append(this.secret != null ? "Secret" : "ConfigMap")
                                        .append(" '")
                                        .append("ldap_user.ldif")
                                        .append("':\n")
                                        .append(externalize(this.secret != null ? true : false))
                                        .toString()
                                       );
    
    // The Secret branch is checked first, so a manager that holds a secret never writes a
    // ConfigMap.
    if(this.secret != null) {
      if(this.updateLDAPServerDirectly) {
        LDIFCommitResult result;
        if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "commit", new StringBuilder("About to apply change LDIF to OpenLDAP:\n").append(externalizeChanges()).toString());
        result = this.ocpEnv.updateLocalLDAP(log
                                            ,this
                                            ,ldapInfo
                                            ,maxNumExecutionAttempts
                                            ,sleepInSecBetweenAttempts
                                            ,simulateOnly);
        if(result.isSuccess()) {
          // The tracker is cleared only after the server accepted the changes. On failure it is
          // kept, so a later commit resends the same changes, and isModified stays true.
          resetChangeTracker();
          if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "commit", "Resetted LDAP change tracker after commited changes to LDAP server");
          // The Secret then receives the full LDIF rendered with dontEncodePwd true, and the
          // Secret returned by updateSecret replaces the field so that later commits update the
          // current object.
          this.secret.setData("ldap_user.ldif", externalize(true));
          this.secret = this.ocpEnv.updateSecret(this.secret);
          if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "commit", "Successfully updated Secret 'ldap_user.ldif'");
          this.isModified = false;
        }else {
          if(log.isSevereLoggable(CLASSNAME)) log.logSevere(CLASSNAME, "commit", new StringBuilder("Failure to commit changes to OpenLDAP - Error:\n").append(result.getError()).append("\nDid not reset LDAP change tracker!").toString());
        }
        return result;
      }else {
        // Without direct server updates only the Secret is rewritten, rendered with dontEncodePwd
        // false, and the tracker is not cleared.
        this.secret.setData("ldap_user.ldif", externalize());
        this.secret = this.ocpEnv.updateSecret(this.secret);
        if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "commit", "Successfully updated Secret 'ldap_user.ldif'");
        this.isModified = false;
        return new LDIFCommitResult(true, false, "Successfully updated secret 'ldap_user.ldif'");
      }
    }
    else if(this.configMap != null) {
      LDIFCommitResult result;
      
      if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "commit", new StringBuilder("About to apply change LDIF to OpenLDAP:\n").append(externalizeChanges()).toString());
      // ConfigMap-based managers always go through the server first and touch the ConfigMap only
      // when that succeeds.
      result = this.ocpEnv.updateLocalLDAP(log
                                          ,this
                                          ,ldapInfo
                                          ,maxNumExecutionAttempts
                                          ,sleepInSecBetweenAttempts
                                          ,simulateOnly);
      if(result.isSuccess()) {
        resetChangeTracker();
        if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "commit", "Resetted LDAP change tracker after commited changes to LDAP server");
        // The LDIF is stored under the key 01-default-users.ldif and rendered with dontEncodePwd
        // false; the ConfigMap returned by updateConfigMap replaces the field.
        this.configMap.setData("01-default-users.ldif", externalize());
        this.configMap = this.ocpEnv.updateConfigMap(this.configMap);
        result.addMessage("Successfully updated ConfigMap '01-default-users.ldif'");
        if(log.isFinestLoggable(CLASSNAME)) log.logFinest(CLASSNAME, "commit", "Successfully updated ConfigMap '01-default-users.ldif'");
        this.isModified = false;
      }else {
        if(log.isSevereLoggable(CLASSNAME)) log.logSevere(CLASSNAME, "commit", new StringBuilder("Failure to commit changes to OpenLDAP - Error:\n").append(result.getError()).append("\nDid not reset LDAP change tracker!").toString());
      }
      return result;
    }
    return new LDIFCommitResult(true, true, "Dummy commit successful");
  }
  
  /**
   * Checks each character and returns true on the first one that needs encoding; null returns
   * false. "a b: c" gives false, while a value containing a tab (code 9) or 'ü' (code 252) gives
   * true.
   */
  public static boolean requiresBase64Encoding(String value) {
    if(value==null) return false;
    int len = value.length();
    for(int i=0; i<len; i++) {
      if(requiresBase64Encoding(value.charAt(i))) return true;
    }
    return false;
  }

  private static boolean requiresBase64Encoding(char ch) {
    // ':' and space are answered first; every other character from 32 to 126 also gives false, and
    // only control characters and those at 127 or above give true.
    if(ch == ':' || ch == ' ') return false;
    if(ch < 32 || ch >= 127) return true;
    return false;
  }

  public String getUserQualifier() { return this.userQualifier; }

  /**
   * These getters depend only on isPakdeployer, not on the userDC, userBase and formatter set by
   * the constructor. getUserBase returns the bare base name, such as "user", without the "uid="
   * that the userBase field carries.
   */
  public String getUserOrg() { return this.isPakdeployer ? PAKDEPLOYER_USERDC : STARTER_USERDC; }
  
  public String getGroupOrg() { return this.isPakdeployer ? PAKDEPLOYER_GROUPDC : STARTER_GROUPDC; }
  
  public String getUserBase() { return this.isPakdeployer ? PAKDEPLOYER_USERBASENAME : STARTER_USERBASENAME; }
  
  public String getUserNumberFormatterString() { return this.isPakdeployer ? PAKDEPLOYER_USERNUMBERINGFORMATTER : STARTER_USERNUMBERINGFORMATTER; } 
  
  /**
   * commit calls this after a successful server update; calling it anywhere else drops pending
   * changes that commit would otherwise send.
   */
  public void resetChangeTracker() {
    this.changeTracker.clear();
  }
  
  /**
   * Reloads the stored patterns, then adds and persists the new one. It needs ocpEnv: with null,
   * init returns an empty set and addUserPattern then calls this.ocpEnv. Throws RuntimeException
   * when the stored patterns could not be loaded or the ConfigMap write fails; an already stored
   * pattern writes nothing.
   */
  public void registerUserGenerationPattern(String userBaseName, String userNumberingFormatter, int userStartNumber, int userTargetNumber) {
    UserPatterns userPatterns = UserPatterns.init(this.log, this.ocpEnv);
    userPatterns.addUserPattern(new UserPattern(userBaseName, userNumberingFormatter, userStartNumber, userTargetNumber));
  }
  
  /**
   * Manual test driver: local flags choose one of three runs, and with the values set here only
   * the ldapsearch-file branch executes, adding two users and cloning groups before printing the
   * tracked changes. A read failure in the other branches is printed through printStackTrace.
   */
  public static void main(String[] args) {
    try {
      ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
      String ldifFile1 = "d:/techXchange_cp4ba.ldif";
      String ldifFile2 = "d:/predefined_swat.ldif";
      boolean techXChange =false;
      boolean openLDAP = true;
      boolean isPakdeployer = true;
      
      
      Map<String,String> additionalAttributes = new HashMap<>();
      
      if(openLDAP) {
        String ldapsearchLdifFile = "d:/ldapsearchoutput.ldif"; 
        // The file constructor yields a disconnected instance, so this run only prints
        // externalizeChanges and never commits.
        LDIFManager ldifManager = new LDIFManager(debug, ldapsearchLdifFile, "uid=cpuser", ",dc=cp,dc=internal", "%d", true);
        
        LDIFEntry wodemoUser = ldifManager.addUser("uid=wodemo,ou=Users,dc=cp,dc=internal", "wodemo", "wodemo", "wodemo", "Watson Orchestrate Demo", "passw0rd", "/home/wodemo/", "wodemo@example.org", additionalAttributes);
        LDIFEntry cpusers1Group = ldifManager.getGroupByDN("cn=cpusers1,ou=Groups,dc=cp,dc=internal");
        cpusers1Group.addMember(wodemoUser);
        LDIFEntry generalUsersGroup = cpusers1Group.cloneGroup("cn=GeneralUsers2,ou=Groups,dc=cp,dc=internal", "GeneralUsers", null);
        LDIFEntry wodemoUser2 = ldifManager.addUser("uid=wodemo2,ou=Users,dc=cp,dc=internal", "wodemo2", "wodemo2", "wodemo2", "Watson Orchestrate Demo2", "passw0rd", "/home/wodemo2/", "wodemo2@example.org", additionalAttributes);
        generalUsersGroup.addMember(wodemoUser2);
      
        LDIFEntry cpadminsGroup = ldifManager.getGroupByDN("cn=cpadmins,ou=Groups,dc=cp,dc=internal");
        cpadminsGroup.cloneGroup("cn=P8Administrators2,ou=Groups,dc=cp,dc=internal", "P8Administrators", null);
        
        System.out.println(ldifManager.externalizeChanges());
      }
      else if(techXChange) {
        LDIFManager ldifManager = new LDIFManager(debug, false, false, ldifFile1, ldifFile2, "cn=usr", ",dc=example,dc=com", "%03d", true);
        List<LDIFEntry> users = ldifManager.getAllNormalUsers();
        System.out.println(new StringBuilder("Normal users count: ")
                               .append(users.size())
                               .toString()
                           );
        List<LDIFEntry> groups = ldifManager.getAllGroups();
        System.out.println(new StringBuilder("Groups count: ")
                               .append(groups.size())
                               .toString()
                           );
        List<LDIFEntry> firstXUsers = ldifManager.getFirstXUsers(5);
        System.out.println(new StringBuilder("First 5 users count: ")
                               .append(firstXUsers.size())
                               .toString()
                           );
        System.out.println(new StringBuilder("User mail domain: ")
                               .append(ldifManager.getUserMailDomain())
                               .toString()
                           );
        System.out.println("------------------------------");
        System.out.println(ldifManager.externalize());
        System.out.println("------------------------------");
      }else {
        LDIFManager ldifManager= null;
        if(isPakdeployer) {
          String ldifContent = FileUtil.readFileToString("d:/pakdeployer.ldif");
          // The ConfigMap constructor accepts a null environment, ConfigMap and LDAP info because
          // parsing needs none of them; only commit does.
          ldifManager = new LDIFManager(debug
                        ,(EnvironmentInformation)null
                        ,(ConfigMap)null
                        ,(ILDAPInfo)null
                        ,ldifContent
                        ,true);
          System.out.println(ldifManager.externalize());
          
          List<LDIFEntry> normalUsers = ldifManager.getAllNormalUsers();
          System.out.println(normalUsers);
          List<LDIFEntry> firstNUsers = ldifManager.getFirstXUsers(2);
          System.out.println(firstNUsers);
          
        }else {
          String ldifContent = FileUtil.readFileToString("d:/ldap.ldif");
          ldifManager = new LDIFManager(debug
                                       ,null
                                       ,false
                                       ,null
                                       ,null
                                       ,ldifContent
                                       ,true
                                       );
          System.out.println(new StringBuilder("UserGid ").append(ldifManager.getUserGidNumber()).toString()); 
          LDIFEntry user1 = ldifManager.getUserByCN("user1");  
          System.out.println(user1.toString(true));
          LDIFEntry generalUsers = ldifManager.getGroupByCN("GeneralUsers");
          System.out.println(generalUsers.toString(true));
          //check uidNumber consistency
          System.out.println(new StringBuilder("LatestuidNumber '")
                                 .append(ldifManager.getLatestUidNumber())
                                 .append("'")
                                 .toString()
                             );

          // test CRUD methods
          // 1. create user
          String dn = "uid=henry,dc=example,dc=org";
          String uid = "henry";
          String cn = uid;
          String sn = uid;
          String displayName = null;
          String userpwd = "henry2022";
          String homeDirectory = "/home/" + uid;
          String mail = "henry@example.com";
          
          LDIFEntry newUserHenry = ldifManager.addUser(dn, uid, cn, sn, displayName, userpwd, homeDirectory, mail, additionalAttributes);
          System.out.println(new StringBuilder("New user Henry: ")
                                 .append(newUserHenry.toString(true))
                                 .toString()
                             );
          
          //create user
          dn = "uid=jerry,dc=example,dc=org";
          uid = "jerry";
          cn = uid;
          sn = uid;
          displayName = null;
          userpwd = "jerry";
          homeDirectory = "/home/" + uid;
          mail = "jerry@example.com";
          
          LDIFEntry newUserJerry = ldifManager.addUser(dn, uid, cn, sn, displayName, userpwd, homeDirectory, mail, additionalAttributes);
          System.out.println(new StringBuilder("New user Jerry: ")
                                 .append(newUserJerry.toString(true))
                                 .toString()
                             );
          
          //create group
          LDIFEntry newGroup = ldifManager.addGroup("cn=Managers,dc=example,dc=org", "Managers", Arrays.asList(new String[] {newUserHenry.getDN()}));
          System.out.println(new StringBuilder("New group: ")
                                 .append(newGroup.toString(true))
                                 .toString()
                             );
          
          System.out.println(generalUsers.toString(true));
          generalUsers.addMember(newUserHenry);
          generalUsers.addMember(newUserJerry);
          System.out.println(generalUsers.toString(true));
          
          // Removing the user unlinks it from every group it joined, so the next print of the
          // group no longer lists it.
          ldifManager.removeUserByDN(newUserHenry.getDN());
          System.out.println(generalUsers.toString(true));
        }
        System.out.println("------------------------------");
        System.out.println(ldifManager.externalize());
        System.out.println("------------------------------");
        
      }
    }catch(IOException e) {
      e.printStackTrace();
    }
  }
 

}
