/*
 * Creates choice lists in one content engine object store from a JSON description. The nested
 * Choice and ChoiceList classes convert each JSON entry into values and back. ChoiceList also
 * turns itself into the ChoiceListDefinition that CEManagerUtil.createChoiceList takes.
 * createFromJSON parses the config once, and run connects with the optional username and password
 * and fetches the existing choice lists. It creates only those lists whose display name is not
 * already present and closes the connection in a finally block. The result is SKIP when every
 * configured list already existed, SUCCESS when at least one was created, and a failure status on
 * the first error.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CHOICELISTDATATYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ChoiceListCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ChoiceListDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ChoiceLists;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChoiceListAction extends AbstractActionSubActionBase implements ISubAction
{
    static public final String CLASSNAME = CreateChoiceListAction.class.getName();
    static public final String IDENTIFIER = "CREATECHOICELIST";

    protected static final String OBJECTSTORENAME = "objectStoreName";
    protected static final String USERNAME = "username";
    protected static final String PASSWORD = "password";
    protected static final String CHOICELISTS = "choiceLists";

    protected static final String CHOICELIST_DISPLAYNAME = "displayName";
    protected static final String CHOICELIST_DESCRIPTION = "description";
    protected static final String CHOICELIST_TYPE = "dataType";
    protected static final String CHOICELIST_CHOICES = "choices";

    protected static final String CHOICE_DISPLAYNAME = "displayName";
    protected static final String CHOICE_VALUE = "value";

    /**
     * One entry of a choice list: a display name with either a string or an integer value.
     * fromJSON sets at most one of valueStr and valueInt.
     */
    static public class Choice {
        public String displayName;
        public String valueStr;
        public Integer valueInt;
        public Choice(final String displayName, final String valueStr, final Integer valueInt )
        {
            this.displayName = displayName;
            this.valueStr = valueStr;
            this.valueInt = valueInt;
        }

        /**
         * The JSON type of value decides the field: "value":"gold" sets valueStr and "value":3
         * sets valueInt. Any other type, such as a decimal, or an absent value leaves both null.
         */
        static public Choice fromJSON( JSONObject config )
        {
            String displayName = config.has(CHOICE_DISPLAYNAME) ? config.getString(CHOICE_DISPLAYNAME) : null;
            Object value = config.has(CHOICE_VALUE) ? config.get(CHOICE_VALUE) : null;

            String valueStr = value instanceof String ? ((String)value) : null;
            Integer valueInt = value instanceof Integer ? ((Integer)value) : null;

            return new Choice( displayName, valueStr, valueInt );
        }

        public JSONObject toJSON()
        {
            JSONObject result = new JSONObject();
            result.put(CHOICE_DISPLAYNAME, this.displayName );
            // A string value wins; otherwise the integer is written, which is null when neither
            // field was set.
            if( valueStr != null )
            {
                result.put(CHOICE_VALUE, this.valueStr );
            }
            else
            {
                result.put(CHOICE_VALUE, this.valueInt );
            }
            return result;
        }

        /**
         * Takes the same branch as toJSON, so a Choice keeps its string or integer type in the
         * definition.
         */
        public void addChoice( ChoiceListDefinition choiceListDefinition )
        {
            if( valueStr != null )
            {
                choiceListDefinition.addChoice(displayName, valueStr);
            }
            else
            {
                choiceListDefinition.addChoice(displayName, valueInt);
            }
        }
    }

    /**
     * A named, typed list of choices read from one element of the choiceLists array.
     */
    static public class ChoiceList {
        public String displayName;
        public String description;
        public CHOICELISTDATATYPE dataType;
        public List<Choice> choices;

        public ChoiceList(final String displayName, final String description, final CHOICELISTDATATYPE dataType, final List<Choice> choices )
        {
            this.choices = new ArrayList<Choice>();

            this.displayName = displayName;
            this.description = description;
            this.dataType = dataType;
            this.choices = choices;
        }

        static public ChoiceList fromJSON( JSONObject config )
        {
            String name = config.has(CHOICELIST_DISPLAYNAME) ? config.getString(CHOICELIST_DISPLAYNAME) : null;
            String description = config.has(CHOICELIST_DESCRIPTION) ? config.getString(CHOICELIST_DESCRIPTION) : null;
            // The data type text goes through CHOICELISTDATATYPE.parse; toJSON writes it back with
            // getLabel.
            CHOICELISTDATATYPE dataType = config.has(CHOICELIST_TYPE) ? CHOICELISTDATATYPE.parse(config.getString(CHOICELIST_TYPE)) : null;

            List<Choice> choices = new ArrayList<Choice>();
            // A missing choices array gives an empty list; each element must be a JSON object, or
            // getJSONObject throws.
            JSONArray choicesArr = config.has(CHOICELIST_CHOICES) ? config.getJSONArray(CHOICELIST_CHOICES) : null;
            int size = choicesArr != null ? choicesArr.length() : 0;
            for( int i = 0; i < size; i ++ )
            {
                JSONObject entry = choicesArr.getJSONObject(i);
                choices.add( Choice.fromJSON( entry ));
            }

            return new ChoiceList( name, description, dataType, choices );
        }

        public JSONObject toJSON()
        {
            JSONArray choicesArr = new JSONArray();
            for( Iterator<Choice> iter = this.choices.iterator(); iter.hasNext(); )
            {
                choicesArr.put( iter.next().toJSON() );
            }
            JSONObject result = new JSONObject();
            result.put(CHOICELIST_DISPLAYNAME, this.displayName );
            // description is written only when set, so a list read without one is written back
            // without the key.
            if( this.description != null )
            {
                result.put(CHOICELIST_DESCRIPTION, this.description );
            }
            result.put(CHOICELIST_TYPE, this.dataType.getLabel() );
            result.put(CHOICELIST_CHOICES, choicesArr );
            return result;
        }

        /**
         * Builds a new definition on each call and adds the choices in list order.
         */
        public ChoiceListDefinition getChoiceListDefinition()
        {
            ChoiceListDefinition choiceListDefinition = new ChoiceListDefinition(this.displayName, this.description, this.dataType );
            for( Iterator<Choice> iter = choices.iterator(); iter.hasNext(); )
            {
                iter.next().addChoice(choiceListDefinition);
            }
            return choiceListDefinition;
        }
    }

    /**
     * objectStoreName may be inherited from the parent action, so it is validated apart from
     * choiceLists, which this sub-action must define itself.
     */
    private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] {OBJECTSTORENAME});
    private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {CHOICELISTS });

    private String objectStoreName;
    private String username;
    private String password;
    /**
     * Replaced by the constructor's list; createFromJSON passes a new list even when choiceLists
     * is absent.
     */
    private List<ChoiceList> choiceLists = new ArrayList<ChoiceList>();

    /**
     * Reads objectStoreName, username and password from the config and resolves them, or falls
     * back to the parent's values. objectStoreName and choiceLists are required only when not
     * validating and explicitly enabled; username and password may stay null.
     */
    static public CreateChoiceListAction createFromJSON( final ILog debug, final int indent, final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats, final JSONObject config )
    {
        CommonData commonData = getCommonData(debug, parent, localConfig, config);

        String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
        String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
        String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);

        if( localConfig.isOnlyValidation() )
        {
            validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, CreateChoiceListAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT,
                    EXPECTEDCONFIGPARAMS, null,null );
        }
        else
        {
            // null from isEnabled counts as disabled, so the checks below are skipped.
            Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
            if( isEnabled != null && isEnabled )
            {
                if( objectStoreName == null )
                {
                    throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
                }
                if( !config.has(CHOICELISTS))
                {
                    throw new IllegalArgumentException("Parameter '" + CHOICELISTS + "' is missing" );
                }
            }
        }

        // This is read in every mode, so an absent choiceLists gives an empty list here when only
        // validating or disabled.
        JSONArray choiceListsArr = config.has(CHOICELISTS) ? config.getJSONArray(CHOICELISTS) : new JSONArray();
        List<ChoiceList> choiceLists = new ArrayList<ChoiceList>();
        int size = choiceListsArr.length();
        // Each element is parsed with ChoiceList.fromJSON, which leaves missing fields null rather
        // than rejecting the entry.
        for( int i = 0; i < size; i ++ )
        {
            choiceLists.add( ChoiceList.fromJSON( choiceListsArr.getJSONObject(i) ));
        }

        return new CreateChoiceListAction(commonData, objectStoreName, username, password, choiceLists);
    }

    public CreateChoiceListAction(final CommonData commonData, final String objectStoreName, final String username, final String password, final List<ChoiceList> choiceLists)
    {
        super(commonData, false);
        this.objectStoreName = objectStoreName;
        this.username = username;
        this.password = password;
        this.choiceLists = choiceLists;
    }

    @Override
    public String getIdentifier()
    {
        return IDENTIFIER;
    }

    @Override
    public boolean isDownloadResourceSubAction()
    {
        return false;
    }

    @Override
    public boolean isTestConnectionSubAction()
    {
        return false;
    }

    @Override
    public JSONObject toJSON()
    {
        JSONArray propTemplates = new JSONArray();
        for( Iterator<ChoiceList> iter = this.choiceLists.iterator(); iter.hasNext(); )
        {
            propTemplates.put( iter.next().toJSON() );
        }

        // username and password are written only when set, while objectStoreName and choiceLists
        // are always written.
        JSONObject result = toJSONCommon();
        result.put(OBJECTSTORENAME, this.objectStoreName);
        if( this.username != null )
        {
            result.put(USERNAME, this.username );
        }
        if( this.password != null )
        {
            result.put(PASSWORD, this.password );
        }
        result.put(CHOICELISTS, propTemplates);
        return result;
    }

    /**
     * Appends the object store name to the base label; a base label L with objectStoreName OS1
     * becomes "L - ObjectStore=OS1".
     */
    @Override
    protected String getSubActionLabel(final ILog debug, final Class clazz, final boolean isDisabled, final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext)
    {
        String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
        return superLabel + " - ObjectStore=" + objectStoreName;
    }

    @Override
    public AutomationActionStatus run( final ILog debug, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        final String indentStr = getIndent(indent);

        long start = System.currentTimeMillis();

        // A disabled sub-action returns here, before the start message, the connection and the
        // finally block.
        final AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
        if( disabledCheckResult != null )
        {
            return disabledCheckResult;
        }

        printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

        String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
        CPEConnection cpeConnection = null;
        try
        {
            try
            {
                // username and password may be null when neither the config nor the parent
                // supplied them; they are passed on as they are.
                cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);
            }
            catch (RuntimeException e)
            {
                // Only a RuntimeException from the login becomes a failure status; cpeConnection
                // is still null, so the finally block does not try to close it.
                printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
                return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
            }

            // A connection may come back without the object store attached, and that is treated as
            // a failure too.
            if( !cpeConnection.isConnectedToObjectStore() )
            {
                printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure creating choice list - Object store '" + objectStoreName + "' does not exist");
                return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
            }

            // create or get the choice lists
            int numSkipped = 0;

            // The existing lists are fetched once, before the loop, and each configured list is
            // checked against this result by display name.
            ChoiceLists cpeChoiceLists = CEManagerUtil.getChoiceLists(debug, cpeConnection);
            if( !cpeChoiceLists.isSucess() )
            {
                printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to retrieve choice lists - Error: '" + cpeChoiceLists.getErrorMessage() + "'");
                return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
            }

            // Lists are handled in config order; the first creation failure returns at once, and
            // this loop does not remove lists it created before that.
            for( Iterator<ChoiceList > iter = choiceLists.iterator(); iter.hasNext(); )
            {
                ChoiceList choiceList = iter.next();
                String displayName = choiceList.displayName;

                if( cpeChoiceLists.hasChoiceList(displayName))
                {
                    printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of choice list '" + displayName + "' - Choice list already exists");
                    numSkipped++;
                }
                else
                {
                    // Only lists not found by name are built into a definition and created; an
                    // existing list is left as it is, even if its choices differ.
                    ChoiceListDefinition choiceListDefinition = choiceList.getChoiceListDefinition();

                    ChoiceListCreationResult cpeChoiceList = CEManagerUtil.createChoiceList(debug, cpeConnection, choiceListDefinition );
                    if( !cpeChoiceList.isSucess() )
                    {
                        printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create choice list '" + displayName + "' - Error: '" + cpeChoiceList.getErrorMessage() + "'");
                        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
                    }
                    printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created choice list '" + displayName + "' - Id '" + cpeChoiceList.getChoiceList().get_Id() + "'" );
                }
            }

            // Three configured lists with two already present give numSkipped 2, so the result is
            // SUCCESS; with all three present it is SKIP. An empty choiceLists also gives SKIP,
            // since 0 equals 0.
            if( numSkipped == choiceLists.size() )
            {
                return AutomationActionStatus.SKIP;
            }

            return AutomationActionStatus.SUCCESS;
        }
        finally
        {
            // Runs on every return after the disabled check, closing the connection when one was
            // opened and printing the completion message with the time since start.
            if (cpeConnection != null)
            {
                CEManagerUtil.closeCPEConnection(debug, cpeConnection );
            }

            printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
        }
    }
}
