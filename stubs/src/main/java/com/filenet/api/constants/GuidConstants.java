// Stand-in for the content engine client API (com.filenet.api): GuidConstants, the ids of system classes (made up for the stand-in, derived from the class names).
package com.filenet.api.constants;

import com.filenet.api.util.Id;

/**
 * Unlike the real library, whose constants hold the engine's actual system class ids, these ids
 * are made up, so comparing them with ids read from a live object store, such as an event's class
 * id, will not match.
 */
public final class GuidConstants {
	public static final Id Class_AuditConfigurationEvent = new Id("bb40921b-032c-3af6-a178-200cd941444e");
	public static final Id Class_CancelCheckoutEvent = new Id("3b40fa65-4be7-395f-96cc-16436a858f6e");
	public static final Id Class_ChangeClassEvent = new Id("81fc42a6-24b5-3c12-a91e-5fda5b1ea8a3");
	public static final Id Class_ChangeStateEvent = new Id("b928a302-b6b4-3bae-886a-0f46745e84d2");
	public static final Id Class_CheckinEvent = new Id("1e75a98b-7a88-3211-a6a1-2fdef8befd51");
	public static final Id Class_CheckoutEvent = new Id("a8886bb8-2d40-3170-a018-1bc4321a0fa1");
	public static final Id Class_ClassifyCompleteEvent = new Id("b65ce570-6e45-31ac-b788-70707781a116");
	public static final Id Class_CmEventExportStore = new Id("7d82cb40-fa14-3641-8354-9f1af29b1e67");
	public static final Id Class_CmMarkForDeletionEvent = new Id("f5088f71-58d9-3bb9-bf24-8ffdec427e6f");
	public static final Id Class_CmMoveContentEvent = new Id("28f122fc-fe51-3763-a65d-ce99844760d6");
	public static final Id Class_CmRecoverEvent = new Id("ce174d43-896b-37d2-ae91-b1b02c877c8b");
	public static final Id Class_CreationEvent = new Id("80079854-1b7d-3b88-b9b0-470d8f05e6fc");
	public static final Id Class_CustomEvent = new Id("0a945bbb-bcfe-3d5c-898c-32acb6868a27");
	public static final Id Class_DeletionEvent = new Id("04026c9e-1178-3b7b-84b0-0381228fcbc5");
	public static final Id Class_DemoteVersionEvent = new Id("59a2e8b5-5e09-36fb-9743-39805f06e6b4");
	public static final Id Class_FileEvent = new Id("7dafe933-ca42-3187-8c0b-4a16e0f7f12d");
	public static final Id Class_FreezeEvent = new Id("5aadd1e2-ccf4-3b6d-9e41-f3f29afb612d");
	public static final Id Class_GetContentEvent = new Id("56f85bfe-98ca-3f8c-a7e5-455b736246d7");
	public static final Id Class_GetObjectEvent = new Id("62103aee-301f-3591-8f3c-117dd757f3e0");
	public static final Id Class_LockEvent = new Id("b7285d99-443c-313e-bf6d-800bbf008ee1");
	public static final Id Class_PromoteVersionEvent = new Id("7669ce5d-67c5-3dfe-98d2-1aa956c07049");
	public static final Id Class_QueryEvent = new Id("f3057e9f-3a26-3872-beb6-0f6bea1bce32");
	public static final Id Class_RetrievalEvent = new Id("ce34da3a-71d6-3735-ae89-80195a011dff");
	public static final Id Class_Subscribable = new Id("71c8b0b8-1f7e-3098-8d0b-562d874eeb46");
	public static final Id Class_UnfileEvent = new Id("53af581e-e8a0-3aa9-934d-523d30faf86b");
	public static final Id Class_UnlockEvent = new Id("dfff59bd-8416-3c02-8da7-2057afc3ecbb");
	public static final Id Class_UpdateEvent = new Id("f37e81c5-1ee5-3420-9056-5bae78174c2b");
	public static final Id Class_UpdateSecurityEvent = new Id("c0f3adef-b73f-3bb9-979e-5f780e54280b");

	private GuidConstants() {
	}
}
