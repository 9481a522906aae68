/*
 * Turns one GraphQL repository search response into a folder plus typed document metadata, and
 * answers per-name queries about those documents. The constructor walks
 * data.repositoryObjectSearches.independentObjects, records the Folder entry, and files each
 * Document in that folder either into one of four fixed slots matched by exact name, or into the
 * WXO or meeting list and map matched by name pattern. Name-keyed dispatch methods route a name to
 * a fixed-slot getter or a map lookup, always in the same order. The is...Newer methods compare
 * against a second instance, and the update... methods copy one document's fields from it.
 */
package com.ibm.dba.swat.cp4ba.tools.graphql;

import com.ibm.dba.swat.cp4ba.tools.enums.MeetingType;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NamedDocSearchResult {

    /**
     * Fully qualified class name, used as the logger category for every debug check and debug
     * message in this class.
     */
    public final static String CLASSNAME       = NamedDocSearchResult.class.getName();

    /**
     * Logger given to the constructor; isUserMappingDocNewer calls it on every invocation, and the
     * constructor calls it whenever a WXO or meeting file is found, so it has to be non-null in
     * those cases.
     */
    private ILog log;

    /**
     * Kept only to be handed back through getRepoId; nothing else in the class reads it.
     */
    private String        repoId;
    /**
     * Prefix for every download URL builder; String.valueOf turns a null base into the text null
     * rather than throwing.
     */
    private String        graphQLBaseUrl;
    /**
     * The response object exactly as passed in, returned by getFullResponse.
     */
    private JSONObject    fullResponse;
    /**
     * Message of the first GraphQL error, empty when that error has no message key, and null when
     * the response had no errors entry.
     */
    private String        message;
    /**
     * Set only when the response carries a non-null errors entry; the data section may still have
     * been parsed from the same response.
     */
    private boolean       hasError;
    /**
     * Id of the most recent Folder entry seen while parsing; a document is kept only when its
     * first filing folder equals this id.
     */
    private String        folderId;
    /**
     * Folder path used as the prefix for the getDocPath family.
     */
    private String        folderPathName;

    /**
     * Credentials slot; all seven fields are assigned together in the constructor or in
     * updateCredentialsDoc, and stay null or zero when no matching document was found.
     */
    private String        credentialsDocId;
    private String        credentialsDocName;
    private LocalDateTime credentialsDocLastModified;
    private int           credentialsDocUpdateSequenceNumber;
    private String        credentialsDownloadUrl;
    private String        credentialsRetrievalName;
    private int           credentialsContentStreamLength;

    /**
     * User mapping slot, filled from the document whose name equals USERRECORDS_NAME; the
     * ocpMapping fields and the UserMapping-named getters refer to the same data.
     */
    private String        ocpMappingDocId;
    private String        ocpMappingDocName;
    private LocalDateTime ocpMappingDocLastModified;
    private int           ocpMappingDocUpdateSequenceNumber;
    private String        ocpMappingDownloadUrl;
    private String        ocpMappingRetrievalName;
    private int           ocpMappingContentStreamLength;

    /**
     * Registrations slot, filled as one unit like the other fixed slots.
     */
    private String        registrationsDocId;
    private String        registrationsDocName;
    private LocalDateTime registrationsDocLastModified;
    private int           registrationsDocUpdateSequenceNumber;
    private String        registrationsDownloadUrl;
    private String        registrationsRetrievalName;
    private int           registrationsContentStreamLength;

    /**
     * bringupLab slot; unlike the other fixed slots, its download URL getters return null when the
     * slot is empty.
     */
    private String        bringupLabDocId;
    private String        bringupLabDocName;
    private LocalDateTime bringupLabDocLastModified;
    private int           bringupLabDocUpdateSequenceNumber;
    private String        bringupLabDownloadUrl;
    private String        bringupLabRetrievalName;
    private int           bringupLabContentStreamLength;

    /**
     * Mutable metadata for one meeting document. updateMeetingDoc overwrites its public fields in
     * place, so every collection holding the same object sees the change.
     */
    public static class MeetingFile {
        public String docId;
        public String docName;
        public LocalDateTime docLastModified;
        public int docUpdateSequenceNumber;
        public String downloadUrl;
        public String retrievalName;
        public int contentStreamLength;
        
        public MeetingFile(String docId, String docName, LocalDateTime docLastModified, int docUpdateSequenceNumber,
                String downloadUrl, String retrievalName, int contentStreamLength) {
            this.docId = docId;
            this.docName = docName;
            this.docLastModified = docLastModified;
            this.docUpdateSequenceNumber = docUpdateSequenceNumber;
            this.downloadUrl = downloadUrl;
            this.retrievalName = retrievalName;
            this.contentStreamLength = contentStreamLength;
        }
    }

    /**
     * Same fields as MeetingFile, but for documents matching the WXO name pattern. Entries are
     * changed in place by updateWXOLabDoc.
     */
    public static class WXOFile {
        public String docId;
        public String docName;
        public LocalDateTime docLastModified;
        public int docUpdateSequenceNumber;
        public String downloadUrl;
        public String retrievalName;
        public int contentStreamLength;
        
        public WXOFile(String docId, String docName, LocalDateTime docLastModified, int docUpdateSequenceNumber,
                String downloadUrl, String retrievalName, int contentStreamLength) {
            this.docId = docId;
            this.docName = docName;
            this.docLastModified = docLastModified;
            this.docUpdateSequenceNumber = docUpdateSequenceNumber;
            this.downloadUrl = downloadUrl;
            this.retrievalName = retrievalName;
            this.contentStreamLength = contentStreamLength;
        }
    }

    /**
     * WXO entries in discovery order, as returned by getWXOFiles. If the response repeats a name,
     * this list holds both entries, while wxoFilesByName keeps only the later one.
     */
    private List<WXOFile>     wxoFiles            = new ArrayList<>();
    /**
     * Name index over wxoFiles holding the same objects, so an in-place update made through the
     * map is also visible through the list.
     */
    private Map<String, WXOFile> wxoFilesByName      = new HashMap<>();
    /**
     * Meeting entries in discovery order; like wxoFiles, it can hold duplicates when the response
     * repeats a name.
     */
    private List<MeetingFile>    meetingFiles        = new ArrayList<>();
    /**
     * Name index over meetingFiles sharing the same objects; every name-keyed meeting getter reads
     * only this map.
     */
    private Map<String, MeetingFile> meetingFilesByName  = new HashMap<>();

    /**
     * Constructor
     */
    public NamedDocSearchResult(ILog log, ZoneId zoneId, String graphQLBaseUrl, String repoId, JSONObject queryResponse) {        
        
        // These are stored before parsing, so a response with no data section still yields an
        // instance whose document slots and collections are all empty.
        this.log = log;
        this.repoId = repoId;
        this.graphQLBaseUrl = graphQLBaseUrl;
        this.fullResponse = queryResponse;

        //
        // extract important info from response
        if (queryResponse.has("data") && !queryResponse.isNull("data")) {

            // Each level is checked for presence and JSON null before descending; a missing level
            // skips all document parsing, leaving hasFolder and every has...Doc method false.
            JSONObject data = queryResponse.getJSONObject("data");
            if (data.has("repositoryObjectSearches") && !data.isNull("repositoryObjectSearches")) {

                JSONObject searches = data.getJSONObject("repositoryObjectSearches");
                if (searches.has("independentObjects") && !searches.isNull("independentObjects")) {

                    // Order matters here: a Folder entry must come before the documents it holds,
                    // because each Document is compared with the folder id captured so far. A
                    // Document listed ahead of the Folder meets a null folderId, fails the equals
                    // test and is dropped.
                    JSONArray responseObjects = searches.getJSONArray("independentObjects");

                    for (int i = 0; i < responseObjects.length(); i++) {

                        JSONObject response = responseObjects.getJSONObject(i);
                        // Entries whose className is missing, or is neither Folder nor Document,
                        // are ignored.
                        if (response.has("className") && "Folder".equals(response.getString("className"))) {

                            // A later Folder entry replaces an earlier one, so the documents after
                            // it are matched against the newer folder id.
                            this.folderId       = response.getString("id");
                            this.folderPathName = response.getString("pathName");
                        }
                        else if (response.has("className") && "Document".equals(response.getString("className"))) {

                            // All Document keys are read before the folder and name checks. The
                            // org.json getters throw JSONException when a key is absent, which
                            // aborts construction even for a document that would have been
                            // skipped.
                            String name          = response.getString("name");
                            String id            = response.getString("id");
                            // LocalDateTime carries no zone, so comparisons made by the is...Newer
                            // methods only line up between instances built with the same zoneId.
                            LocalDateTime lastModified      = DateUtil.parseGraphQLDateWithTimezone(zoneId, response.getString("dateLastModified"));
                            int updateSequenceNumber = response.getInt("updateSequenceNumber");
                            // Only the first folder the document is filed in is considered; an
                            // empty folders array makes getJSONObject(0) throw.
                            String folderId      = response.getJSONObject("foldersFiledIn").getJSONArray("folders").getJSONObject(0).getString("id");
                            // Only the first content element supplies the download path, retrieval
                            // name and size.
                            String downloadUrl   = response.getJSONArray("contentElements").getJSONObject(0).getString("downloadUrl");
                            String retrievalName = response.getJSONArray("contentElements").getJSONObject(0).getString("retrievalName");
                            int contentStreamLength = response.getJSONArray("contentElements").getJSONObject(0).getInt("contentSize");

                            // Documents filed in any other folder are skipped regardless of their
                            // name.
                            if (folderId.equals(this.folderId)) {

                                // Fixed names are tested first, by exact equality, so such a
                                // document never reaches the pattern branches below. If the
                                // response repeats a fixed name, the later document overwrites the
                                // slot.
                                if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(name)) {
                                    this.credentialsDocId                    = id;
                                    this.credentialsDocName                  = name;
                                    this.credentialsDocLastModified          = lastModified;
                                    this.credentialsDocUpdateSequenceNumber  = updateSequenceNumber;
                                    this.credentialsDownloadUrl              = downloadUrl;
                                    this.credentialsRetrievalName            = retrievalName;
                                    this.credentialsContentStreamLength      = contentStreamLength;                                    
                                }
                                else if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(name)) {
                                    this.registrationsDocId                    = id;
                                    this.registrationsDocName                  = name;
                                    this.registrationsDocLastModified          = lastModified;
                                    this.registrationsDocUpdateSequenceNumber  = updateSequenceNumber;
                                    this.registrationsDownloadUrl              = downloadUrl;    
                                    this.registrationsRetrievalName            = retrievalName;                                    
                                    this.registrationsContentStreamLength      = contentStreamLength;                                    
                                }
                                else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(name))
                                {
                                    this.ocpMappingDocId                      = id;
                                    this.ocpMappingDocName                    = name;
                                    this.ocpMappingDocLastModified            = lastModified;
                                    this.ocpMappingDocUpdateSequenceNumber    = updateSequenceNumber;
                                    this.ocpMappingDownloadUrl                = downloadUrl;
                                    this.ocpMappingRetrievalName              = retrievalName;                                    
                                    this.ocpMappingContentStreamLength        = contentStreamLength;
                                }
                                else if (ECMGraphQLHelper.BRINGUPLAB_NAME.equals(name))
                                {
                                    this.bringupLabDocId                     = id;
                                    this.bringupLabDocName                   = name;
                                    this.bringupLabDocLastModified           = lastModified;
                                    this.bringupLabDocUpdateSequenceNumber   = updateSequenceNumber;
                                    this.bringupLabDownloadUrl               = downloadUrl;
                                    this.bringupLabRetrievalName             = retrievalName;                                    
                                    this.bringupLabContentStreamLength       = contentStreamLength;
                                }
                                else if (name.contains(ECMGraphQLHelper.STATS_WXOFILENAMECONTAINS) && name.endsWith(ECMGraphQLHelper.STATS_WXOFILEEXTENSION)) {
                                    
                                    // The guard means the message string is only built when debug
                                    // logging is enabled for this class.
                                    if (log.isDebugLoggable(CLASSNAME))
                                        log.logDebug(CLASSNAME, "Constructor", new StringBuilder("Found and stored wxo lab file '").append(name).toString() );

                                    // The same object goes into both the map and the list; with a
                                    // repeated name, the map keeps the later entry while the list
                                    // keeps both.
                                    WXOFile wxoFile = new WXOFile(id, name, lastModified, updateSequenceNumber, downloadUrl, retrievalName, contentStreamLength);
                                    this.wxoFilesByName.put(name, wxoFile);
                                    this.wxoFiles.add(wxoFile);
                                }
                                else if ((name.contains(MeetingType.WEBEX.fileId) || name.contains(MeetingType.MSTEAMS.fileId)) && name.endsWith(ECMGraphQLHelper.STATS_MEETINGSFILEEXTENSION)) {

                                    // Meeting files match when the name contains either meeting
                                    // type's fileId and ends with the meetings extension. Names
                                    // that also fit the WXO pattern were already taken by the
                                    // branch above.
                                    if (log.isDebugLoggable(CLASSNAME))
                                        log.logDebug(CLASSNAME, "Constructor", new StringBuilder("Found and stored Webex/MS Teams meeting file '").append(name).toString() );

                                    // Stored in both meeting collections, just like WXO files.
                                    MeetingFile meetingFile = new MeetingFile(id, name, lastModified, updateSequenceNumber, downloadUrl, retrievalName, contentStreamLength);
                                    this.meetingFilesByName.put(name, meetingFile);
                                    this.meetingFiles.add(meetingFile);
                                }
                            }
                        }
                    }
                }
            }
        }

        // This is checked independently of the data section, so one response can produce parsed
        // documents and hasError true at the same time.
        if ( (queryResponse.has("errors") && !queryResponse.isNull("errors")) ) {

            JSONArray errors = queryResponse.getJSONArray("errors");
            // Only the first error is kept. An empty errors array makes getJSONObject(0) throw,
            // and an error without a message key gives an empty string.
            this.message  = errors.getJSONObject(0).has("message")  ? errors.getJSONObject(0).getString("message")  : "";
            this.hasError = true;
        }
    }

    
    /**
     * Update Credentials Doc
     */
    public void updateCredentialsDoc ( NamedDocSearchResult update ) {

        // Copies all seven credentials fields from update without checking them. If update has no
        // credentials document, this slot becomes empty too.
        this.credentialsContentStreamLength     = update.credentialsContentStreamLength;
        this.credentialsDocId                   = update.credentialsDocId;
        this.credentialsDocLastModified         = update.credentialsDocLastModified;
        this.credentialsDocUpdateSequenceNumber = update.credentialsDocUpdateSequenceNumber;
        this.credentialsDocName                 = update.credentialsDocName;
        this.credentialsDownloadUrl             = update.credentialsDownloadUrl;
        this.credentialsRetrievalName           = update.credentialsRetrievalName;
    }


    /**
     * Update Registrations Doc
     */
    public void updateRegistrationsDoc ( NamedDocSearchResult update ) {

        // Whole-slot copy for registrations; nulls and zeros in update are copied as well.
        this.registrationsContentStreamLength       = update.registrationsContentStreamLength;
        this.registrationsDocId                     = update.registrationsDocId;
        this.registrationsDocLastModified           = update.registrationsDocLastModified;
        this.registrationsDocUpdateSequenceNumber   = update.registrationsDocUpdateSequenceNumber;
        this.registrationsDocName                   = update.registrationsDocName;
        this.registrationsDownloadUrl               = update.registrationsDownloadUrl;
        this.registrationsRetrievalName             = update.registrationsRetrievalName;
    }


    /**
     * Update User Mapping Doc
     */
    public void updateUserMappingDoc ( NamedDocSearchResult update ) {

        // Copies the user mapping slot from update in full, including empty values.
        this.ocpMappingContentStreamLength          = update.ocpMappingContentStreamLength;
        this.ocpMappingDocId                        = update.ocpMappingDocId;
        this.ocpMappingDocLastModified              = update.ocpMappingDocLastModified;
        this.ocpMappingDocUpdateSequenceNumber      = update.ocpMappingDocUpdateSequenceNumber;
        this.ocpMappingDocName                      = update.ocpMappingDocName;
        this.ocpMappingDownloadUrl                  = update.ocpMappingDownloadUrl;
        this.ocpMappingRetrievalName                = update.ocpMappingRetrievalName;
    }

    /**
     * Update Bringup Lab Doc
     */
    public void updateBringupLabDoc ( NamedDocSearchResult update ) {

        // Copies the bringupLab slot; if update's download path is null, the bringupLab URL
        // getters will then return null.
        this.bringupLabContentStreamLength          = update.bringupLabContentStreamLength;
        this.bringupLabDocId                        = update.bringupLabDocId;
        this.bringupLabDocLastModified              = update.bringupLabDocLastModified;
        this.bringupLabDocUpdateSequenceNumber      = update.bringupLabDocUpdateSequenceNumber;
        this.bringupLabDocName                      = update.bringupLabDocName;
        this.bringupLabDownloadUrl                  = update.bringupLabDownloadUrl;
        this.bringupLabRetrievalName                = update.bringupLabRetrievalName;
    }


    /**
     * Update WXO Lab Doc
     */
    public void updateWXOLabDoc(String docName, NamedDocSearchResult update){
        
        // Update must contain docName in its WXO map: updateFile is dereferenced in both branches
        // without a null check.
        WXOFile file       = this.wxoFilesByName.get(docName);
        WXOFile updateFile = update.wxoFilesByName.get(docName);

        // An existing entry is changed in place, so the list and the map, which hold the same
        // object, stay consistent.
        if (file != null) {

            file.docId                  = updateFile.docId;
            file.docName                = updateFile.docName;
            file.docLastModified        = updateFile.docLastModified;
            file.docUpdateSequenceNumber= updateFile.docUpdateSequenceNumber;
            file.downloadUrl            = updateFile.downloadUrl;
            file.retrievalName          = updateFile.retrievalName;
            file.contentStreamLength    = updateFile.contentStreamLength;
        }
        else {

            // add file if not present already
            file = new WXOFile(updateFile.docId, updateFile.docName, updateFile.docLastModified, updateFile.docUpdateSequenceNumber, updateFile.downloadUrl, updateFile.retrievalName, updateFile.contentStreamLength);
            // A new object is built from update's values rather than sharing update's entry, then
            // appended to the list and indexed under docName.
            this.wxoFiles.add(file);
            this.wxoFilesByName.put(docName, file);
        }
    }

    /**
     * Update Meeting Doc
     */
    public void updateMeetingDoc(String docName, NamedDocSearchResult update){
        
        // As in updateWXOLabDoc, update must hold docName in its meeting map, or the dereference
        // of updateFile fails.
        MeetingFile file       = this.meetingFilesByName.get(docName);
        MeetingFile updateFile = update.meetingFilesByName.get(docName);

        // Existing entry updated in place; the list and the map share it.
        if (file != null) {

            file.docId                  = updateFile.docId;
            file.docName                = updateFile.docName;
            file.docLastModified        = updateFile.docLastModified;
            file.docUpdateSequenceNumber= updateFile.docUpdateSequenceNumber;
            file.downloadUrl            = updateFile.downloadUrl;
            file.retrievalName          = updateFile.retrievalName;
            file.contentStreamLength    = updateFile.contentStreamLength;
        }
        else {

            // add file if not present already
            file = new MeetingFile(updateFile.docId, updateFile.docName, updateFile.docLastModified, updateFile.docUpdateSequenceNumber, updateFile.downloadUrl, updateFile.retrievalName, updateFile.contentStreamLength);
            // The new entry is appended and indexed under docName, so hasMeetingDocs and the
            // name-keyed getters see it immediately.
            this.meetingFiles.add(file);
            this.meetingFilesByName.put(docName, file);
        }
    }


    /**
     * Reports only whether the response had errors; it says nothing about whether documents were
     * parsed.
     */
    public boolean hasError () {
        return this.hasError;
    }

    public String getRepoId () {
        return this.repoId;
    }

    /**
     * Both values are set together from a Folder entry, so this reports whether such an entry was
     * parsed.
     */
    public boolean hasFolder () {

        if ( (this.folderId != null) && (this.folderPathName != null) ) {
            return true;
        }
        return false;
    }

    public String getFolderId () {
        return this.folderId;
    }

    public String getFolderPathName () {
        return this.folderPathName;
    }

    public String getGraphQLBaseUrl () {
        return this.graphQLBaseUrl;
    }

    /**
     * Returns the internal list itself, not a copy; callers that modify it change this object, and
     * its entries are the same objects held in meetingFilesByName.
     */
    public List<MeetingFile> getMeetingFiles () {
        return this.meetingFiles;
    }

    /**
     * Also returns the live internal list, sharing entries with wxoFilesByName.
     */
    public List<WXOFile> getWXOFiles () {
        return this.wxoFiles;
    }

    /**
     * Dispatch order is fixed names first, then the WXO map, then the meeting map, and every
     * name-keyed getter below repeats it. Fixed names delegate to the has...Doc presence checks,
     * while map names only need a key.
     */
    public boolean hasDocument(String docName){
        
        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return hasRegistrationsDoc();
        } else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName)){
            return hasUserMappingDoc();
        } else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName)){
            return hasCredentialsDoc();
        } else if (ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName)){
            return hasBringupLabDoc();
        } else if (this.wxoFilesByName.containsKey(docName)){
            return true;
        } else if (this.meetingFilesByName.containsKey(docName)){
            return true;
        }

        return false;
    }

    /**
     * A slot counts as present only when its id, timestamp and download path are all set; name,
     * sequence number and size are not checked.
     */
    public boolean hasCredentialsDoc () {

    	if (( this.credentialsDocId != null) && ( this.credentialsDocLastModified != null) && ( this.credentialsDownloadUrl != null)) {
    		return true;
    	}
    	return false;
    }

    /**
     * Same three-field presence test, for the user mapping slot.
     */
    public boolean hasUserMappingDoc () {

    	if (( this.ocpMappingDocId != null) && ( this.ocpMappingDocLastModified != null) && ( this.ocpMappingDownloadUrl != null)) {
    		return true;
    	}
    	return false;
    }

    /**
     * Same three-field presence test, for the registrations slot.
     */
    public boolean hasRegistrationsDoc () {

    	if (( this.registrationsDocId != null) && ( this.registrationsDocLastModified != null) && ( this.registrationsDownloadUrl != null)) {
    		return true;
    	}
    	return false;
    }

    /**
     * Same three-field presence test, for the bringupLab slot.
     */
    public boolean hasBringupLabDoc () {

        if (( this.bringupLabDocId != null) && ( this.bringupLabDocLastModified != null) && ( this.bringupLabDownloadUrl != null)) {
            return true;
        }
        return false;
    }

    /**
     * True once at least one WXO file is held; the list is initialised at its declaration and
     * never reassigned in this class.
     */
    public boolean hasWXODocs () {

        if ( this.wxoFiles != null && !this.wxoFiles.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Meeting counterpart of hasWXODocs, true once one meeting file is held.
     */
    public boolean hasMeetingDocs () {

        if ( this.meetingFiles != null && !this.meetingFiles.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Unknown names give null. The meeting branch goes through getMeetingDocLastModified, which reads the
     * meeting map.
     */
    public LocalDateTime getLastModified ( String docName ) {

        // A fixed name returns its slot value even when the slot is empty, which is null, so a
        // null result cannot tell an unknown name from a missing fixed document.
        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsDocLastModified();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getOCPMappingDocLastModified();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocLastModified();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringupLabDocLastModified();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocLastModified(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocLastModified(docName);
        }
  
        return null;
    }

    public LocalDateTime getCredentialsDocLastModified () {
    	return this.credentialsDocLastModified;
    }

    public LocalDateTime getOCPMappingDocLastModified () {
    	return this.ocpMappingDocLastModified;
    }

    public LocalDateTime getRegistrationsDocLastModified () {
    	return this.registrationsDocLastModified;
    }

    public LocalDateTime getBringupLabDocLastModified () {
    	return this.bringupLabDocLastModified;
    }

    /**
     * Null when docName is not a WXO file held by this instance.
     */
    public LocalDateTime getWXODocLastModified ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return wxoFile.docLastModified;
        }

        return null;
    }

    /**
     * Meeting map lookup; gives null for names not held.
     */
    public LocalDateTime getMeetingDocLastModified ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return meetingFile.docLastModified;
        }

        return null;
    }

    /**
     * Same dispatch as getLastModified, but the fixed-slot getters call toString on the stored
     * timestamp. Asking for a fixed name whose slot is empty therefore throws
     * NullPointerException, so check hasDocument first.
     */
    public String getLastModifiedAsString ( String docName ) {
        
        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsDocLastModifiedAsString();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getUserMappingDocLastModifiedAsString();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocLastModifiedAsString();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringupLabDocLastModifiedAsString();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocLastModifiedAsString(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocLastModifiedAsString(docName);
        }
  
        return null;
    }

    /**
     * Requires a stored credentials timestamp; the text is LocalDateTime's ISO-8601 form.
     */
    public String getCredentialsDocLastModifiedAsString () {
        return this.credentialsDocLastModified.toString();
    }

    public String getUserMappingDocLastModifiedAsString () {
        return this.ocpMappingDocLastModified.toString();
    }

    public String getRegistrationsDocLastModifiedAsString () {
        return this.registrationsDocLastModified.toString();
    }

    public String getBringupLabDocLastModifiedAsString () {
        return this.bringupLabDocLastModified.toString();
    }

    /**
     * Returns null instead of throwing when the name is not held, unlike the fixed-slot variants.
     */
    public String getWXODocLastModifiedAsString ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return wxoFile.docLastModified.toString();
        }

        return null;
    }

    public String getMeetingDocLastModifiedAsString ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return meetingFile.docLastModified.toString();
        }

        return null;
    }

    /**
     * Unknown names give -1, while a fixed name whose slot is empty gives 0, the int default. For
     * example, CREDENTIALS_NAME asked before any credentials document was found returns 0, not -1.
     */
    public int getUpdateSequenceNumber ( String docName ) {

        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsDocUpdateSequenceNumber();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getOCPMappingDocUpdateSequenceNumber();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocUpdateSequenceNumber();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringupLabDocUpdateSequenceNumber();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocUpdateSequenceNumber(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocUpdateSequenceNumber(docName);
        }
  
        return -1;
    }

    public int getCredentialsDocUpdateSequenceNumber () {
        return this.credentialsDocUpdateSequenceNumber;
    }

    public int getOCPMappingDocUpdateSequenceNumber () {
        return this.ocpMappingDocUpdateSequenceNumber;
    }

    public int getRegistrationsDocUpdateSequenceNumber () {
        return this.registrationsDocUpdateSequenceNumber;
    }

    public int getBringupLabDocUpdateSequenceNumber () {
        return this.bringupLabDocUpdateSequenceNumber;
    }

    /**
     * -1 marks a name absent from the WXO map.
     */
    public int getWXODocUpdateSequenceNumber ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return wxoFile.docUpdateSequenceNumber;
        }

        return -1;
    }

    /**
     * -1 marks a name absent from the meeting map.
     */
    public int getMeetingDocUpdateSequenceNumber ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return meetingFile.docUpdateSequenceNumber;
        }

        return -1;
    }

    /**
     * Same dispatch order; unknown names and empty fixed slots both give null.
     */
    public String getDocId ( String docName ) {
        
        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsDocDocId();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getUserMappingDocId();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocId();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringupLabDocId();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocId(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocId(docName);
        }
  
        return null;
    }

    public String getCredentialsDocId () {
        return this.credentialsDocId;
    }

    public String getUserMappingDocId () {
        return this.ocpMappingDocId;
    }

    public String getRegistrationsDocDocId () {
        return this.registrationsDocId;
    }

    public String getBringupLabDocId () {
        return this.bringupLabDocId;
    }

    public String getWXODocId ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return wxoFile.docId;
        }

        return null;
    }

    public String getMeetingDocId ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return meetingFile.docId;
        }

        return null;
    }


    /**
     * For parsed entries, the stored name equals the key used to find it, so for map names this
     * mainly tells whether the name is held, returning null otherwise.
     */
    public String getDocName ( String docName ) {

        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsDocDocName();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getUserMappingDocName();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocName();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringupLabDocName();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocName(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocName(docName);
        }
  
        return null;
    }

    public String getCredentialsDocName () {
        return this.credentialsDocName;
    }

    public String getUserMappingDocName () {
        return this.ocpMappingDocName;
    }

    public String getRegistrationsDocDocName () {
        return this.registrationsDocName;
    }

    public String getBringupLabDocName () {
        return this.bringupLabDocName;
    }

    public String getWXODocName ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return wxoFile.docName;
        }

        return null;
    }

    public String getMeetingDocName ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return meetingFile.docName;
        }

        return null;
    }

    /**
     * Returns absolute download URLs built by the per-type builders below; unknown names give
     * null.
     */
    public String getDownloadUrl ( String docName ) {
        
        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsDownloadUrl();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getOCPMappingDocDownloadUrl();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocDownloadUrl();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringupLabDocDownloadUrl();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocDownloadUrl(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocDownloadUrl(docName);
        }
  
        return null;
    }

    /**
     * Joins the base URL, the fixed segment /content-services-graphql and the stored path: base B
     * and path /p give B/content-services-graphql/p. There is no null check, so an empty slot
     * yields a string ending in the text null.
     */
    public String getCredentialsDocDownloadUrl () {
        return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(this.credentialsDownloadUrl).toString();
    }

    /**
     * Same join for the user mapping slot, also without a null check.
     */
    public String getOCPMappingDocDownloadUrl () {
        return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(this.ocpMappingDownloadUrl).toString();
    }

    /**
     * Same join for the registrations slot, also without a null check.
     */
    public String getRegistrationsDownloadUrl () {
        return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(this.registrationsDownloadUrl).toString();
    }

    /**
     * Unlike the other fixed slots, an empty bringupLab slot gives null instead of a string
     * containing the text null.
     */
    public String getBringupLabDocDownloadUrl () {
        return ( this.bringupLabDownloadUrl != null ) ? new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(this.bringupLabDownloadUrl).toString() : null;
    }

    /**
     * Looks up the entry first, giving null for unknown names; otherwise it makes the same base,
     * segment and path join.
     */
    public String getWXODocDownloadUrl ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(wxoFile.downloadUrl).toString();
        }

        return null;
    }

    /**
     * Meeting counterpart of getWXODocDownloadUrl, with the same join and the same null for
     * unknown names.
     */
    public String getMeetingDocDownloadUrl ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(meetingFile.downloadUrl).toString();
        }

        return null;
    }

    /**
     * Encoded variant: only the stored path passes through HttpUtil.urlEncode, while the base and
     * the /content-services-graphql segment are appended unchanged.
     */
    public String getDownloadUrlEncoded ( String docName ) {
        
        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsDownloadUrlEncoded();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getUserMappingDocDownloadUrlEncoded();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocDownloadUrlEncoded();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringuplabDocDownloadUrlEncoded();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocDownloadUrlEncoded(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocDownloadUrlEncoded(docName);
        }
  
        return null;
    }

    /**
     * The stored path is handed to HttpUtil.urlEncode without a null check, so the credentials
     * slot should be filled before calling this.
     */
    public String getCredentialsDocDownloadUrlEncoded () {
        return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(HttpUtil.urlEncode(this.credentialsDownloadUrl)).toString();
    }

    public String getUserMappingDocDownloadUrlEncoded () {
        return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(HttpUtil.urlEncode(this.ocpMappingDownloadUrl)).toString();
    }

    public String getRegistrationsDownloadUrlEncoded () {
        return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(HttpUtil.urlEncode(this.registrationsDownloadUrl)).toString();
    }

    /**
     * Null-checked like getBringupLabDocDownloadUrl, so urlEncode is never given a null path from
     * this method.
     */
    public String getBringuplabDocDownloadUrlEncoded () {
        return ( this.bringupLabDownloadUrl != null ) ? new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(HttpUtil.urlEncode(this.bringupLabDownloadUrl)).toString() : null;
    }

    /**
     * Encodes the entry's stored path after the map lookup; unknown names give null.
     */
    public String getWXODocDownloadUrlEncoded ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(HttpUtil.urlEncode(wxoFile.downloadUrl)).toString();
        }

        return null;
    }

    public String getMeetingDocDownloadUrlEncoded ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return new StringBuilder(String.valueOf(this.graphQLBaseUrl)).append("/content-services-graphql").append(HttpUtil.urlEncode(meetingFile.downloadUrl)).toString();
        }

        return null;
    }

    /**
     * Retrieval name as taken from the first content element; null for unknown names and for empty
     * fixed slots.
     */
    public String getRetrievalName ( String docName ) {

        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsRetrievalName();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getUserMappingDocRetrievalName();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocRetrievalName();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringupLabDocRetrievalName();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocRetrievalName(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocRetrievalName(docName);
        }
  
        return null;
    }

    public String getCredentialsDocRetrievalName () {
        return this.credentialsRetrievalName;
    }

    public String getUserMappingDocRetrievalName () {
        return this.ocpMappingRetrievalName;
    }

    public String getRegistrationsRetrievalName () {
        return this.registrationsRetrievalName;
    }

    public String getBringupLabDocRetrievalName () {
        return this.bringupLabRetrievalName;
    }

    public String getWXODocRetrievalName ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return wxoFile.retrievalName;
        }

        return null;
    }

    public String getMeetingDocRetrievalName ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return meetingFile.retrievalName;
        }

        return null;
    }

    /**
     * Content size from the first content element. Unknown names give -1, and a fixed name whose
     * slot is empty gives 0, mirroring getUpdateSequenceNumber.
     */
    public int getContentStreamLength ( String docName ) {

        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsDocContentStreamLength();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getUserMappingDocContentStreamLength();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocContentStreamLength();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringupLabDocContentStreamLength();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocContentStreamLength(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocContentStreamLength(docName);
        }
  
        return -1;
    }

    public int getCredentialsDocContentStreamLength () {
        return this.credentialsContentStreamLength;
    }

    public int getUserMappingDocContentStreamLength () {
        return this.ocpMappingContentStreamLength;
    }

    public int getRegistrationsDocContentStreamLength () {
        return this.registrationsContentStreamLength;
    }

    public int getBringupLabDocContentStreamLength () {
        return this.bringupLabContentStreamLength;
    }

    public int getWXODocContentStreamLength ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return wxoFile.contentStreamLength;
        }

        return -1;
    }

    public int getMeetingDocContentStreamLength ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return meetingFile.contentStreamLength;
        }

        return -1;
    }

    /**
     * Builds the folder path plus document name for a held document; null for unknown names.
     */
    public String getDocPath ( String docName ) {

        if (ECMGraphQLHelper.REGISTRATIONS_NAME.equals(docName)) {
            return getRegistrationsDocPath();
        }
        else if (ECMGraphQLHelper.USERRECORDS_NAME.equals(docName))
        {
            return getUserMappingDocPath();
        }
        else if (ECMGraphQLHelper.CREDENTIALS_NAME.equals(docName))
        {
            return getCredentialsDocPath();
        }
        else if(ECMGraphQLHelper.BRINGUPLAB_NAME.equals(docName))
        {
            return getBringupLabDocPath();
        }
        else if(this.wxoFilesByName.containsKey(docName))
        {
            return getWXODocPath(docName);
        }
        else if(this.meetingFilesByName.containsKey(docName))
        {
            return getMeetingDocPath(docName);
        }
  
        return null;
    }

    /**
     * Folder path, slash and stored name: folder /A/B and name n give /A/B/n. String.valueOf makes
     * a missing folder path appear as the text null, and an empty slot appends null as well.
     */
    public String getCredentialsDocPath () {
        return new StringBuilder(String.valueOf(this.folderPathName)).append("/").append(this.credentialsDocName).toString();
    }

    public String getUserMappingDocPath () {
        return new StringBuilder(String.valueOf(this.folderPathName)).append("/").append(this.ocpMappingDocName).toString();
    }

    public String getRegistrationsDocPath () {
        return new StringBuilder(String.valueOf(this.folderPathName)).append("/").append(this.registrationsDocName).toString();
    }

    public String getBringupLabDocPath () {
        return new StringBuilder(String.valueOf(this.folderPathName)).append("/").append(this.bringupLabDocName).toString();
    }

    /**
     * Uses the entry's stored name after the lookup; names not in the WXO map give null.
     */
    public String getWXODocPath ( String docName ) {

        WXOFile wxoFile = this.wxoFilesByName.get(docName);
        if ( wxoFile != null ) {

            return new StringBuilder(String.valueOf(this.folderPathName)).append("/").append(wxoFile.docName).toString();
        }

        return null;
    }

    /**
     * Meeting counterpart of getWXODocPath, joining the folder path and the entry's stored name.
     */
    public String getMeetingDocPath ( String docName ) {

        MeetingFile meetingFile = this.meetingFilesByName.get(docName);
        if ( meetingFile != null ) {

            return new StringBuilder(String.valueOf(this.folderPathName)).append("/").append(meetingFile.docName).toString();
        }

        return null;
    }

    /**
     * Returns the response object passed to the constructor, not a copy.
     */
    public JSONObject getFullResponse () {
        return this.fullResponse;
    }

    /**
     * Null unless the response had errors; empty when the first error had no message.
     */
    public String getMessage () {
        return this.message;
    }

    /**
     * True only when compare's user mapping timestamp is strictly later, so equal timestamps give
     * false. compare and both instances' user mapping timestamps must be non-null, or the
     * comparison on the last line throws NullPointerException.
     */
    public boolean isUserMappingDocNewer(NamedDocSearchResult compare){
    
        if (log.isDebugLoggable(CLASSNAME))
            log.logDebug(CLASSNAME, "isUserMappingDocNewer", new StringBuilder("compare not null '").append((compare != null)).append("', compare OCPMappingDocLastModified '").append((compare != null)?(compare.getOCPMappingDocLastModified()):"-null-").append("', getOCPMappingDocLastModified '").append(this.getOCPMappingDocLastModified()).append("'").toString());

        return compare.getOCPMappingDocLastModified().isAfter(this.getOCPMappingDocLastModified());
    }

    /**
     * Strict later-than test for registrations; both instances must hold a registrations
     * timestamp.
     */
    public boolean isRegistrationsDocNewer(NamedDocSearchResult compare){
    
        return compare.getRegistrationsDocLastModified().isAfter(this.getRegistrationsDocLastModified());
    }

    /**
     * Strict later-than test for credentials; both instances must hold a credentials timestamp.
     */
    public boolean isCredentialsDocNewer(NamedDocSearchResult compare){
    
        return compare.getCredentialsDocLastModified().isAfter(this.getCredentialsDocLastModified());
    }

    /**
     * Strict later-than test for bringupLab; both instances must hold a bringupLab timestamp.
     */
    public boolean isBringupLabDocNewer(NamedDocSearchResult compare){
    
        return compare.getBringupLabDocLastModified().isAfter(this.getBringupLabDocLastModified());
    }

    /**
     * compare must be non-null, because its map is read before anything else.
     */
    public boolean isWXOLabDocNewer(String docName, NamedDocSearchResult compare){

        WXOFile localFile  = this.wxoFilesByName.get(docName);
        WXOFile compareFile= compare.wxoFilesByName.get(docName);

        if (log.isDebugLoggable(CLASSNAME))
            log.logDebug(CLASSNAME, "isWXOLabDocNewer", new StringBuilder("compare  for '").append(docName).append("' not null '").append((compare != null)).append("', compare getWXODocLastModifiedAsString '").append((compare != null)?(compare.getWXODocLastModifiedAsString(docName)):"-null-").append("', getWXODocLastModifiedAsString '").append(this.getWXODocLastModifiedAsString(docName)).append("'").toString());
    
        // When both instances hold the file, only a strictly later timestamp in compare counts as
        // newer. When either lacks it, the result is true, so a file present only in compare is
        // reported newer.
        if ( localFile != null && compareFile != null ) {
            return compareFile.docLastModified.isAfter(localFile.docLastModified);
        }
        else {
            return true;
        }
    }

    /**
     * Meeting counterpart with the same rule: missing on either side gives true, otherwise only a
     * strictly later timestamp in compare counts. compare must be non-null.
     */
    public boolean isMeetingDocNewer(String docName, NamedDocSearchResult compare){

        MeetingFile localFile  = this.meetingFilesByName.get(docName);
        MeetingFile compareFile= compare.meetingFilesByName.get(docName);
    
        if ( localFile != null && compareFile != null ) {
            return compareFile.docLastModified.isAfter(localFile.docLastModified);
        }
        else {
            return true;
        }
    }

}
