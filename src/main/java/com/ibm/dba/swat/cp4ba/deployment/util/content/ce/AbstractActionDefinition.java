package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.Action;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;

import org.json.JSONObject;

/**
 * Defines an action in the content engine.
 */
public abstract class AbstractActionDefinition {

   protected static final String ACTION = "action";
   protected static final String ISENABLED = "isEnabled";
   protected static final String DISPLAYNAME = "displayName";
   protected static final String DECSRIPTION = "description";
   protected static final String SCRIPTTEXTFILE = "scriptTextFile";
   protected static final String SCRIPTTEXT = "scriptText";
   protected ACTION_ADD_DELETE_UPDATE action;
   protected boolean isModified = false;
   protected Action actionObj;

   protected Boolean isEnabled;
   protected String displayName;
   protected String description;
   protected String scriptText;
   protected String scriptTextFile;

   /**
    * Creates an Action definition.
    *
    * @param isEnabled
    * @param isEventActionEnabled
    * @param displayName
    * @param description
    * @param scriptText
    */
   public AbstractActionDefinition(Boolean isEnabled, Boolean isEventActionEnabled, String displayName, String description, String scriptText) {
      this.isEnabled = isEnabled;
      this.displayName = displayName;
      this.description = description;
      this.scriptText = scriptText;
   }

   /**
    * Constructor.
    * 
    * @param action
    * @param isEnabled
    * @param displayName
    * @param description
    * @param scriptText
    * @param scriptTextFile
    */
   public AbstractActionDefinition(ACTION_ADD_DELETE_UPDATE action, Boolean isEnabled, String displayName, String description, String scriptText, String scriptTextFile) {
      this.action = action;
      this.isEnabled = isEnabled;
      this.displayName = displayName;
      this.description = description;
      this.scriptText = scriptText;
      this.scriptTextFile = scriptTextFile;
   }

   /**
    * Constructor.
    * 
    * @param action
    */
   public AbstractActionDefinition(Action action) {
      this.actionObj = action;
      this.isEnabled = true;
      this.displayName = action.get_DisplayName();
      this.description = action.get_DescriptiveText();
      this.scriptText = action.get_ScriptText();
   }

   /**
    * Constructor.
    * 
    * @param definition
    * @param action
    */
   public AbstractActionDefinition(AbstractActionDefinition definition, Action action) {
      this.actionObj = action;
      this.isEnabled = true;
      this.displayName = action.get_DisplayName();
      this.description = action.get_DescriptiveText();
      this.scriptText = action.get_ScriptText();
      this.setEnabled(definition.isEnabled());

      // A null description in the definition means "keep the CE value", not "clear it".
      if (definition.getDescription() != null) {
         this.setDescription(definition.getDescription());
      }
   }

   /**
    * Action to change the definition of the action.
    * 
    * @param objectStore
    * @return
    */
   public abstract Action getActionObj(ObjectStore objectStore);

   protected Action getActionObj() {
      return this.actionObj;
   }

   /**
    * Returns The action that should me performed.
    * 
    * @return
    */
   public ACTION_ADD_DELETE_UPDATE getAction() {
      return this.action;
   }

   /**
    * If modified then this action must be updated.
    * 
    * @return
    */
   public boolean isModified() {
      return this.isModified;
   }

   protected void setModified(boolean isModified) {
      this.isModified = isModified;
   }

   /**
    * Returns if this action should be created on the CE.
    * 
    * @return
    */
   public boolean isEnabled() {
      return this.isEnabled;
   }

   /**
    * Set if this action should be created in the CE
    * @param isEnabled
    */
   public void setEnabled(boolean isEnabled) {
      this.isEnabled = isEnabled;
   }

   /**
    * Returns the display name, which should be used as identifier.
    * @return
    */
   public String getDisplayName() {
      return this.displayName;
   }

   /**
    * returns the description of the action
    * @return
    */
   public String getDescription() {
      return this.description;
   }

   /**
    * Sets the description of the action
    * 
    * @param description
    */
   public void setDescription(String description) {
      boolean modified = (description != null && this.description == null) ||
            (this.description != null && description == null) ||
            (this.description != null && !this.description.equals(description));

      if (modified) {
         this.description = description;

         if (this.actionObj != null) {
            this.actionObj.set_DescriptiveText(description);
         }

         this.isModified = true;
      }
   }

   /**
    * returns the action script text.
    * 
    * @return
    */
   public String getScriptText() {
      return this.scriptText;
   }

   /**
    * Set the script text directly. Mostly done when executing an update.
    * @param scriptText
    */
   public void setScriptTextInternal(String scriptText) {
      this.scriptText = scriptText;
   }

   /**
    * Updates the script text, also in the action object, and marks this action as modified if it changed.
    * 
    * @param scriptText
    */
   public void setScriptText(String scriptText) {
      boolean modified = (scriptText != null && this.scriptText == null) ||
            (this.scriptText != null && scriptText == null) ||
            (this.scriptText != null && !this.scriptText.equals(scriptText));

      if (modified) {
         this.scriptText = scriptText;

         if (this.actionObj != null) {
            this.actionObj.set_ScriptText(scriptText);
         }

         this.isModified = true;
      }
   }

   /**
    * Returns the script text file for display purposes.
    * @return
    */
   public String getScriptTextFile() {
      return this.scriptTextFile;
   }

   /**
    * transformation of the object into JSON.
    * @param json
    */
   protected void toJSON(JSONObject json) {
      if (this.isEnabled != null) {
         json.put(AbstractActionDefinition.ISENABLED, this.isEnabled);
      }

      if (this.action != null) {
         json.put(AbstractActionDefinition.ACTION, this.action.label);
      }

      if (this.displayName != null) {
         json.put(AbstractActionDefinition.DISPLAYNAME, this.displayName);
      }

      if (this.description != null) {
         json.put(AbstractActionDefinition.DECSRIPTION, this.description);
      }

      if (this.scriptText != null) {
         json.put(AbstractActionDefinition.SCRIPTTEXT, this.scriptText);
      }

      if (this.scriptTextFile != null) {
         json.put(AbstractActionDefinition.SCRIPTTEXTFILE, this.scriptTextFile);
      }
   }
}
