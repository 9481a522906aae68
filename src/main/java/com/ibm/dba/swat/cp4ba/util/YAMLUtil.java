/*
 * Turns YAML text or files into maps, JSON objects or JSON arrays (one entry per document), and
 * writes JSON back out as block-style YAML with two-space indent and LF breaks. The file loaders
 * read the text through FileUtil and, only when both a log and a local config are given, pass it
 * through ReplacementVarResolver before parsing, so placeholders are replaced in the raw text. The
 * JSON loaders wrap the map loaders, and the no-context overloads call the full ones with nulls,
 * which skips resolution. main shows a round trip: it loads a multi-document file, edits the mail
 * user and alias data of one ConfigMap through UserHandling and prints the result as YAML.
 */
package com.ibm.dba.swat.cp4ba.util;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.mailserver.UserHandling;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.StreamDataWriter;
import org.snakeyaml.engine.v2.common.FlowStyle;

public class YAMLUtil {
	
	public static Iterable<Object> loadAllYAMLFromString(String content) {
	    LoadSettings settings = LoadSettings.builder().build();
	    Load load = new Load(settings);
	    return load.loadAllFromString(content);
	}

	/**
	 * The cast only checks for Map, so a document whose root is a list or scalar fails here with
	 * ClassCastException.
	 */
	public static Map<String, Object> loadYAMLFromString(String content) {
	    LoadSettings settings = LoadSettings.builder().build();
	    Load load = new Load(settings);

	    @SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) load.loadFromString(content);
		return map;
		
	}

	public static JSONObject loadYAMLAsJSONFromString(String content) {
		return new JSONObject(loadYAMLFromString(content));
	}

	public static JSONObject loadYAMLAsJSONFromFile(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, String fileName) {
		return new JSONObject(loadYAMLFromFile(log, localConfig, globalContext, internalContext, isAction, fileName));		
	}

	public static JSONObject loadYAMLAsJSONFromFile(String fileName) {
		return new JSONObject(loadYAMLFromFile(fileName));		
	}

	/**
	 * Every document must be a mapping; any other root fails the cast inside the loop.
	 */
	public static JSONArray loadAllYAMLsAsJSONFromString(String content) {
		JSONArray result = new JSONArray();
		for (Object obj :loadAllYAMLFromString(content)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)obj;
			result.put(new JSONObject(map));
		}
		return result;
	}

	public static Map<String, Object> loadYAMLFromFile(String fileName) {
		return loadYAMLFromFile(null, null, null, null, false, fileName);
	}
	
	/**
	 * Errors from reading or resolving are wrapped with the file name, but YAML parse errors come
	 * from loadYAMLFromString outside the try and surface unwrapped.
	 */
	public static Map<String, Object> loadYAMLFromFile(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, String fileName) {
		String content;
		try {
			content = FileUtil.readFileToString(fileName);
			if (log != null && localConfig != null) {
				content = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, isAction, content);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error loading file '" + fileName +"'", e);
		}
		return loadYAMLFromString(content);
	}
	
	public static Iterable<Object> loadAllYAMLFromFile(String fileName) {
		return loadAllYAMLFromFile(null, null, null, null, fileName);
	}
	
	/**
	 * Same read-then-resolve path as loadYAMLFromFile, but it always passes false for isAction to
	 * the resolver.
	 */
	public static Iterable<Object> loadAllYAMLFromFile(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, String fileName) {
		String content;
		try {
			content = FileUtil.readFileToString(fileName);
			if (log != null && localConfig != null) {
				content = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, content);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error loading file '" + fileName +"'", e);
		}
		return loadAllYAMLFromString(content);
	}

	public static JSONArray loadAllYAMLsAsJSONFromFile(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, String fileName) {
		JSONArray result = new JSONArray();
		for (Object obj :loadAllYAMLFromFile(log, localConfig, globalContext, internalContext, fileName)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)obj;
			result.put(new JSONObject(map));
		}
		return result;
	}

	
	public static JSONArray loadAllYAMLsAsJSONFromFile(String fileName) {
		JSONArray result = new JSONArray();
		for (Object obj :loadAllYAMLFromFile(fileName)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)obj;
			result.put(new JSONObject(map));
		}
		return result;
	}

	/**
	 * The dumper writes through the callback straight into target, adding to whatever it already
	 * holds.
	 */
	public static void toYaml(JSONObject jsonObj, StringBuilder target) {
        DumpSettings dumpSettings = 
                DumpSettings.builder()
                .setBestLineBreak("\n")
                .setMultiLineFlow(true)
                .setDefaultFlowStyle(FlowStyle.BLOCK)
                .setIndent(2)
                .build();		

        new Dump(dumpSettings).dump(jsonObj.toMap(), new StreamDataWriter() {				
			@Override
			public void write(String str) {
				target.append(str);
			}

			@Override
			public void write(String str, int offset, int length) {
				// StringBuilder.append takes an end index rather than a length, so offset 2 and
				// length 3 copy characters 2 to 4.
				target.append(str, offset, offset+length);
			}
        	
        });
	}	
	
	/**
	 * Every element must be a JSON object, since getJSONObject throws otherwise; the list is
	 * written as one YAML stream with one document per element.
	 */
	public static void toYaml(JSONArray jsonArr, StringBuilder target) {
        DumpSettings dumpSettings = 
                DumpSettings.builder()
                .setBestLineBreak("\n")
                .setMultiLineFlow(true)
                .setDefaultFlowStyle(FlowStyle.BLOCK)
                .setIndent(2)
                .build();		

        List<Object> list = new ArrayList<Object>();
        for (int i=0; i<jsonArr.length(); i++) {
        	list.add(jsonArr.getJSONObject(i).toMap());
        }
        new Dump(dumpSettings).dumpAll(list.iterator(),new StreamDataWriter() {				
			@Override
			public void write(String str) {
				target.append(str);
			}

			@Override
			public void write(String str, int offset, int length) {
				target.append(str, offset, offset+length);
			}
        	
        });
	}	

	/**
	 * Finds the ConfigMap named mailserver.config and replaces its postfix-accounts.cf and
	 * postfix-virtual.cf entries with the lists UserHandling rebuilds. Documents without the
	 * expected kind, metadata or data are left as they are and still printed.
	 */
	public static void main(String[] args) {
		String fileName = "D:\\02 Develop\\github\\cp4ba-client-onboarding-scenario\\22.0.1\\Solution Exports\\OpenShift\\mailserver.yaml";
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");

		String content;
		try {
			content = FileUtil.readFileToString(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		JSONArray array = YAMLUtil.loadAllYAMLsAsJSONFromString(content);
		
		for (int i=0; i<array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			
			if (obj.has("kind") && "ConfigMap".equals(obj.getString("kind"))) {
				JSONObject metaData = obj.has("metadata") ? obj.getJSONObject("metadata") : null;
				if (metaData != null && metaData.has("name") && "mailserver.config".equals(metaData.getString("name"))) {
					JSONObject data = obj.has("data") ? obj.getJSONObject("data") :  null;
					if (data != null) {
						String users = data.has("postfix-accounts.cf") ? data.getString("postfix-accounts.cf") : null;
						String aliases = data.has("postfix-virtual.cf") ? data.getString("postfix-virtual.cf") : null;
						UserHandling userHandling = new UserHandling(debug, "@example.com", users, aliases);

						userHandling.addUser("cp4admin", "cp4admin", "demo");
						
						userHandling.touchUser("focuscorp");
						
						userHandling.updateUserPlaintextPassword("usr001", "demo");
						
						userHandling.removeAllOtherUsers();

						data.put("postfix-accounts.cf", userHandling.getUsers());
						data.put("postfix-virtual.cf", userHandling.getMappings());
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		toYaml(array, sb);
		System.out.println(sb);
	}

}
