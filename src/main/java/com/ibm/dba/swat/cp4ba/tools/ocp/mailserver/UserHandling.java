/*
 * Keeps a mail server's user records ("name|password" lines) and alias mappings ("alias user"
 * lines) in memory, parsed from two newline-separated strings, and writes them back out through
 * getUsers and getMappings. Users are indexed by a list and a name map; mappings by a list, an
 * alias map and a per-user list, and every mutator updates these together. Methods without "Email"
 * in their name append base to the short name they are given. Adding, updating or touching a user
 * sets a keep flag, and removeAllOtherUsers later drops every user still unflagged, so the
 * flagging calls must come first.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.mailserver;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <br>Description: Functionality to manage user data.
 *
 */
public class UserHandling {
	/**
	 * Class name passed to the logger both for the FINE-level check and as the source of each
	 * message.
	 */
	public static final String CLASSNAME = UserHandling.class.getName();

	// captures the mail domain between '@' and '|' of a user line
	private static final String regex = ".*@(.*)\\|.*";
	/**
	 * Without DOTALL, '.' does not cross a newline, so a match stays within a single line.
	 */
	private static final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);

	public static String getMailDomain(String usersStr) {
		Matcher m = pattern.matcher(usersStr);
		if (m.find() && m.groupCount()>0) {
			return "@"+m.group(1);
		}
		return null;
	}

	private ILog log;
	private boolean isFineLoggable;
	/**
	 * Suffix appended to short user names and aliases by the non-"Email" methods.
	 */
	private String base;
	
	/**
	 * One user line; aliases is informational and may be null when no mapping targets the user.
	 */
	private static class User {
		public String name;
		private String pwd;
		
		// either this is just initialized from the aliases of the mappings from mapping; or the other way around:
		// currently that is a cross-reference:
		private List<String> aliases; 
		
		/**
		 * Set when the user is added, gets a new password, matches a touching password check or is
		 * touched; removeAllOtherUsers keeps only users with this flag.
		 */
		private boolean addedModifiedOrTouched;
		// N.B.: as long we do not create a mapping from name (then name is an alias), we need to compare name to alias
		// in mappings
		
		public User(String primaryLine) {
			// The pipe is escaped because split takes a regex. A line without '|', or one ending
			// in "|", leaves pwd null since trailing empty tokens are dropped.
			String[] split = primaryLine.split("\\|");
			this.name = (split!=null && split.length>0)?split[0]:null;
			this.pwd = (split!=null && split.length>1)?split[1]:null;
			this.addedModifiedOrTouched = false;
		}
		
		/**
		 * The alias list is a fixed-size one-element list holding the mapping's alias; the keep
		 * flag is set to true whatever is passed.
		 */
		public User(String name, Mapping mapping, String plaintextPwd, boolean addedModifiedOrTouched) {
			this.name = name;
			this.pwd = addedModifiedOrTouched?"{PLAIN}"+plaintextPwd:plaintextPwd;
			this.aliases = Arrays.asList(mapping.alias);
			this.addedModifiedOrTouched = true;
		}
		
		public void setAliases(List<String> aliases) {
			this.aliases = aliases;
		}
		
		public boolean isPlainPwd() {
			if (pwd!=null && pwd.startsWith("{PLAIN}")) return true;
			return false;
		}
		
		/**
		 * Strips the "{PLAIN}" prefix; a password stored without it is returned unchanged.
		 */
		public String getPassword() {
			if (isPlainPwd()) return pwd.substring("{PLAIN}".length());
			return pwd;
		}
		
		public void setPlaintextPwd(String newPwd) {
			this.pwd = "{PLAIN}"+newPwd;
			this.addedModifiedOrTouched = true;
		}

		/**
		 * Rebuilds the same "name|pwd" form the line constructor parses, so parse and output
		 * round-trip.
		 */
		public String toLine() {
			return name+"|"+pwd;
		}
		
		public String toString() {
			return name+(aliases!=null?" ("+aliases+") ":" ")+pwd;
		}
	}
	
	private static class Mapping {
		public String alias;
		public String user;
		
		public Mapping(String mappingLine) {
			// Splits on a single space: tokens after the second are ignored, and a doubled space
			// yields an empty user.
			String[] split = mappingLine.split(" ");
			this.alias = (split!=null && split.length>0)?split[0]:null;
			this.user = (split!=null && split.length>1)?split[1]:null;
		}
		
		public Mapping(String alias, String user) {
			this.alias = alias;
			this.user = user;
		}

		public String toLine() {
			return alias+" "+user;
		}
		
		public String toString() {
			return alias+" "+user;
		}
	}

	/**
	 * users keeps line order for output; usersByName gives lookups. With duplicate names both
	 * entries stay in the list but only the later one is reachable by name.
	 */
	private List<User> users = new ArrayList<User>();
	private Map<String, User> usersByName = new HashMap<String, User>();
	
	private List<Mapping> mappings = new ArrayList<Mapping>();
	private Map<String, Mapping> mappingsByAlias = new HashMap<String, Mapping>();
	/**
	 * Each user's mappings, so all of a user's aliases can be removed at once.
	 */
	private Map<String, List<Mapping>> mappingsByUser = new HashMap<String, List<Mapping>>();
	
	/**
	 * parses the passed in content
	 */
	public UserHandling(ILog log, String base, String usersStr, String mappingsStr) {
		super();
		
		this.log = log;
		this.isFineLoggable = log.isFineLoggable(CLASSNAME);
		this.base = base;

		// Mappings are parsed before users so each user gets its alias list at creation. This map
		// records every mapping line, including aliases that addMapping rejects as duplicates.
		Map<String, List<String>> aliasesByUser = new HashMap<String, List<String>>();

		List<String> mappings = StringUtil.splitStringIntoListByNL(mappingsStr);
		for (String mapping : mappings) {
			Mapping our = new Mapping(mapping);
			addMapping(our);
			
			List<String> list = aliasesByUser.get(our.user);
			if (list==null) {
				list = new ArrayList<String>();
				aliasesByUser.put(our.user, list);
			}
			list.add(our.alias);
		}

		List<String> users = StringUtil.splitStringIntoListByNL(usersStr);
		for (String user : users) {
			User our = new User(user);
			our.setAliases(aliasesByUser.get(our.name));
			addUser(our);
		}
	}
	
	private void addUser(User u) {
		users.add(u);
		usersByName.put(u.name, u);
	}
	
	/**
	 * Removes every mapping that targets the user from all three mapping indexes.
	 */
	private void removeMapping(String user) {
		List<Mapping> list = mappingsByUser.get(user);
		if (list==null) return;
		for (Mapping m : list) {
			mappings.remove(m);
			mappingsByAlias.remove(m.alias);
		}
		mappingsByUser.remove(user);
	}
	
	private void addMapping(Mapping m) {
		// The first mapping for an alias wins; a later one with the same alias is silently
		// ignored.
		if (mappingsByAlias.get(m.alias)==null) {
			mappings.add(m);
			mappingsByAlias.put(m.alias, m);
			
			List<Mapping> list = mappingsByUser.get(m.user);
			if (list==null) {
				list = new ArrayList<Mapping>();
				mappingsByUser.put(m.user, list);
			}
			list.add(m);
		}
	}
	
	/**
	 * email
	 */
  public boolean hasUserByEmail(String user) {
  	return usersByName.containsKey(user);
  }
  
	/**
	 * email
	 */
  public boolean hasUserByEmailWithPassword(String user, String pwd, boolean doTouch) {
  	User u = usersByName.get(user);
  	if (u==null) return false;
  	// Compares against the prefix-stripped password; only a match with doTouch marks the user as
  	// kept.
  	boolean matches = u.getPassword().equals(pwd);
  	if (matches && doTouch) u.addedModifiedOrTouched=true;
  	return matches;
  }

	/**
	 * name (+email domain)
	 */
  public boolean hasUser(String user) {
  	return usersByName.containsKey(user+base);
  }

  public boolean hasUserWithPassword(String user, String pwd, boolean doTouch) {
  	User u = usersByName.get(user+base);
  	if (u==null) return false;
  	boolean matches = u.getPassword().equals(pwd);
  	if (matches && doTouch) u.addedModifiedOrTouched=true;
  	return matches;
  }

/** **************************************************************************************
   * name (+email domain)
   * 
   * @return true if successful, false otherwise
   */
  public boolean updateUserPlaintextPassword(String user, String newPwd) {
  	return updateUserWithEmailPlaintextPassword(user+base, newPwd);
  }

  public boolean updateUserWithEmailPlaintextPassword(String user, String newPwd) {
  	User u = usersByName.get(user);
  	if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "updateUserWithEmailPlaintextPassword", "Found user '"+user+"': "+(u!=null?"true -> will update password":"false -> will not update password"));
  	if (u==null) return false;
  	// Also sets the keep flag, so a user updated here survives removeAllOtherUsers.
  	u.setPlaintextPwd(newPwd);
  	return true;
  }

/** **************************************************************************************
   * name (+email domain)
   * 
   * @return true if successful, false otherwise
   */
  public boolean updateUserAliasPlaintextPassword(String user, String alias, String newPwd) {
  	return updateUserAliasWithEmailPlaintextPassword(user+base, alias, newPwd);
  }

  public boolean updateUserAliasWithEmailPlaintextPassword(String user, String alias, String newPwd) {
  	User u = usersByName.get(user);
  	if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "updateUserAliasWithEmailPlaintextPassword",	"Found user '"+user+"': "+(u!=null?"true -> will update password":"false -> will not update password"));
  	if (u==null) return false;
  	u.setPlaintextPwd(newPwd);
  	
  	// Replaces all of the user's mappings with the single alias. If that alias already maps to
  	// another user, addMapping adds nothing, yet the user's alias list still names it.
  	removeMapping(user);
  	Mapping m = new Mapping(alias, user);
  	addMapping(m);
  	u.setAliases(Arrays.asList(alias));
  	
  	return true;
  }

/** **************************************************************************************
   * name (+email domain)
   * 
   * @return null if not found, else plaintext password
   */
  public String getUserPlaintextPwd(String user) {
  	return getUserWithEmailPlaintextPwd(user+base);
  }

  public String getUserWithEmailPlaintextPwd(String user) {
  	User u = usersByName.get(user);
  	if (u==null) return null;
  	return u.getPassword();
  }

	/** **************************************************************************************
	 * name (+email domain)
	 * 
	 * @return true if successful, false otherwise
	 */
	public boolean removeUser(String user) {
		return removeUserInternal(user+base);
	}
	
	/**
	 * Takes the full name including the domain suffix; returns false when no such user exists.
	 */
	public boolean removeUserInternal(String user) {
		User u = usersByName.get(user);
		if (u==null) return false;
		usersByName.remove(u.name);
		users.remove(u);

		// Aliases are removed by the user's alias list, but only where they map to this user, as
		// another user may own one; the mappings list is filtered by target user.
		mappingsByUser.remove(u.name);
		if (u.aliases!=null) {
			for (String alias : u.aliases) {
				Mapping am = mappingsByAlias.get(alias);
				if (am!=null && u.name.equals(am.user)) mappingsByAlias.remove(alias);
			}
		}
		// Walks backwards so removing by index does not shift an unvisited entry into the current
		// slot.
		int size = mappings.size();
		for (int i=size-1; i>-1; i--) {
			Mapping m = mappings.get(i);
			if (m.user.equals(user)) mappings.remove(i);
		}
  	
  	return true;
	}

  /** **************************************************************************************
   * email
   */
  public boolean addUserWithEmail(String user, String alias, String plaintextPwd) {
  	if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "addUserWithEmail", "Adding user with email '"+user+"'");
  	User u = usersByName.get(user);
  	// An existing user is left untouched, including password, alias and keep flag.
  	if (u!=null) return false;
  	
  	Mapping m = new Mapping(alias, user);
  	u = new User(user, m, plaintextPwd, true);
  	addUser(u);
  	addMapping(m);
  	
  	return true;
  }

  public boolean addUser(String user, String alias, String plaintextPwd) {
  	if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "addUser", "Adding user '"+user+"'");
  	User u = usersByName.get(user+base);
  	if (u!=null) return false;
  	
  	Mapping m = new Mapping(alias+base, user+base);
  	u = new User(user+base, m, plaintextPwd, true);
  	addUser(u);
  	addMapping(m);
  	
  	return true;
  }

  /**
   * name (+email domain)
   */
	public boolean touchUser(String user) {
  	// Marks the user as kept without changing the password.
  	return touchUserWithEmail(user+base);
	}

	public boolean touchUserWithEmail(String user) {
  	User u = usersByName.get(user);
  	if (u==null) return false;
		u.addedModifiedOrTouched = true;
		return true;
	}

	/**
	 * Returns how many users were removed. Flags are never reset, so a second call removes none.
	 */
	public int removeAllOtherUsers() {
	  int result = 0;
		int size = users.size();
		// Iterates backwards because removeUserInternal shrinks the users list.
		for (int i=size-1; i>-1; i--) {
			User u = users.get(i);
			if (! u.addedModifiedOrTouched) {
				if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "removeAllOtherUsers", "Removing user '"+u.name+"' as not added or modified");
				removeUserInternal(u.name);
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Adds a bare mapping without a user entry and without appending base; the first-alias-wins
	 * rule still applies.
	 */
	public void addCatchOtherHandlingForUser(String alias, String user) {
  	Mapping m = new Mapping(alias, user);
  	addMapping(m);
	}
	
	/**
	 * One line per user, each ending in a newline, in parse-then-add order; empty string when
	 * there are no users.
	 */
	public String getUsers() {
		StringBuilder sb = new StringBuilder();
		for (User u : users) {
			sb.append(u.toLine()).append("\n");
		}
		return sb.toString();
	}
	
	public String getMappings() {
		StringBuilder sb = new StringBuilder();
		for (Mapping m : mappings) {
			sb.append(m.toLine()).append("\n");
		}
		return sb.toString();
	}
	
	public static void main(String[] args) {
		String usersStr = "uid=cp4admin,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user1,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user2,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user3,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user4,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user5,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user6,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user7,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user8,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user9,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=user10,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=environmentOwner,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=umsServiceUser,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=caServiceUser,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER\n" + 
				"uid=rrServiceUser,dc=example,dc=org@example.com|{PLAIN}PASSWORD_PLACEHOLDER";
		
		// Prints "@example.com", taken from the first line since find stops at the first match.
		System.out.println(getMailDomain(usersStr));
	}
}
