/*
 * Uploads a recorded audio file in the background and posts it as a message. doInBackground wraps
 * the file path in a RecordingState and runs uploadMedia, which makes a chain of blocking calls.
 * The "pre_upload_media" RPC returns upload credentials, the file is sent to the media host with
 * them, and "post_upload_media" confirms the upload and returns a media_id. That media is then
 * attached either to a new message in an existing thread or to a new conversation. Each task stays
 * in the static pendingUploads list from construction until it finishes or is cancelled, so
 * isPending can report which local messages are still uploading.
 */
package es.fenralio.schoolmates.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.dao.Message;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.audio.model.AudioFileEntry;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.MessageHelper;
import es.fenralio.schoolmates.pm.conversation.ConversationBase;
import es.fenralio.schoolmates.pm.request.CreateMessageRequest;
import es.fenralio.schoolmates.pm.request.ImagesMediaRequest;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tarea asincrona para subir un archivo de audio al servidor
 *
 *
 */
public final class MediaUploadTask extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * Shared by all instances: the constructor adds the task, and onPostExecute and both
	 * onCancelled overloads remove it. isPending scans this list.
	 */
	public static ArrayList<MediaUploadTask> pendingUploads = new ArrayList<>();
	private final String filePath;
	/**
	 * May be null. In that case uploadMedia fetches the user info, stores the uid and assigns it
	 * here before creating a conversation.
	 */
	private Long ownerId;
	/**
	 * A negative value means the thread does not exist yet, so uploadMedia creates a conversation
	 * instead of a message.
	 */
	private final long threadId;
	private final Context context;
	/**
	 * Links the task to a local message, both for isPending lookups and for the create_message
	 * request.
	 */
	private final String appMessageId;
	private Long recipientId;

	public MediaUploadTask(Context context, String filePath, Long ownerId, Long recipientId, long threadId,
						   String appMessageId) {
		this.context = context;
		this.filePath = filePath;
		this.ownerId = ownerId;
		this.recipientId = recipientId;
		this.threadId = threadId;
		this.appMessageId = appMessageId;
		// The task is registered before upload() is called, so isPending already returns true for
		// it at this point.
		pendingUploads.add(this);
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		pendingUploads.remove(this);
	}

	/**
	 * On API 11 and up this overload receives the result; both overloads unregister the task.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCancelled(Boolean aBoolean)
	{
		super.onCancelled(aBoolean);
		pendingUploads.remove(this);
	}

	@Override
	protected void onPostExecute(Boolean aBoolean)
	{
		super.onPostExecute(aBoolean);
		pendingUploads.remove(this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void upload()
	{
		// Since API 11, plain execute() runs tasks one after another on a single serial executor.
		// The thread pool lets this upload run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			execute();
		}
	}

	@Override
	protected Boolean doInBackground(Void... voids)
	{
		RecordingState state = new RecordingState();
		state.fileName = filePath;
		return uploadMedia(state, ownerId);
	}

	/**
	 * Returns true only if every step succeeds. A null response, a false "result", a missing body,
	 * fewer than three credentials, a missing file, a non-204 status or an absent media_id all end
	 * at the final return false.
	 */
	private boolean uploadMedia(RecordingState state, Long id)
	{
		// Obtener URLs y datos http para subir audio
		HttpRequestTask httpRequestTask = new HttpRequestTask(context, false, null);
		RpcRequest rpcRequest = new RpcRequest("pre_upload_media");
		HttpResponse httpResponse = httpRequestTask.request(context, rpcRequest, false);
		JSONObject response = HttpRequestTask.parseResponse(context, httpResponse, false);

		if (httpResponse != null && response != null && response.optBoolean("result")) {
			JSONArray jsonBody = response.optJSONArray("body");
			// The body must hold at least three strings in this order: upload key, policy and
			// signature.
			if (jsonBody != null && jsonBody.length() >= 3) {
				try {
					String uploadKey = jsonBody.getString(0);
					String policy = jsonBody.getString(1);
					String signature = jsonBody.getString(2);
					// String.valueOf turns a null id into the text "null", which is then sent as
					// the uid field.
					String uidText = String.valueOf(id);
					if (state.fileName != null && !state.fileName.isEmpty()) {
						File file = new File(state.fileName);
						if (file.exists()) {
							AudioFileEntry entry = new AudioFileEntry(file, uploadKey, policy, signature, uidText);

							// Subir audio al servidor de medios
							HttpRequestTask task = new HttpRequestTask(context, "http://uploads.example/", null);
							HttpResponse entryResponse = task.request(context, entry, true);

							if (entryResponse != null) {
								// Only status 204 counts as a successful upload; any other code,
								// including 200, ends with false.
								if (entryResponse.statusCode == 204) {
									// Confirmar creacion de audio en los servidores
									HttpRequestTask mediaConfirmationRequestTask = new HttpRequestTask(context, false, null);
									RpcRequest confirmationRequest = new RpcRequest("post_upload_media")
											.addToArgs(uploadKey)
											.addToArgs(policy)
											.addToArgs(signature);
									HttpResponse confirmationResponse = mediaConfirmationRequestTask.request(context, confirmationRequest, false);
									JSONObject confirmationResult = HttpRequestTask.parseResponse(context, confirmationResponse, false);

									if (confirmationResponse != null && confirmationResult != null && confirmationResult.optBoolean("result")) {
										JSONObject mediaInfo = confirmationResult.optJSONObject("body");
										if (mediaInfo != null) {
											// The has() check makes a missing media_id give null;
											// optLong alone would return 0.
											Long mediaId = mediaInfo.has("media_id") ? mediaInfo.optLong("media_id") : null;
											if (mediaId != null) {
												state.mediaId = mediaId;
												// Guardar informacion del audio
												state.mediaJson = mediaInfo;
												ArrayList<AudioAttachment> audioAttach = new ArrayList<>();
												AudioAttachment audio = new AudioAttachment(mediaId);
												audioAttach.add(audio);
												final String appMessageId = this.appMessageId;
												// A negative threadId means no thread exists yet, so
												// a conversation is created with the recipient.
												if (threadId < 0L) {
													if (ownerId != null) {
														return createConversation(recipientId, "", audioAttach);
													}
													else {
														HttpRequestTask requestTask = new HttpRequestTask(context, false, null);
														rpcRequest = new RpcRequest("get_user_info");
														httpResponse = requestTask.request(context, rpcRequest, false);
														response = HttpRequestTask.parseResponse(context, httpResponse, false);
														JSONObject userJson;
														UserInfo user = null;
														if (httpResponse != null && response != null &&
																response.optBoolean("result") &&
																((userJson = response.optJSONObject("body")) != null)) {
															user = UserInfo.fromJson(userJson);
														}
														if (user != null) {
															// The uid is stored and copied into ownerId so that
															// createConversation caches the conversation under
															// the right owner.
															AppUtils.saveUid(context, user.uid);
															ownerId = user.uid;
															return createConversation(recipientId, "", audioAttach);
														}
														else return false;
													}
												}
												else {
													// For an existing thread the audio is posted as a
													// message with empty text, carrying the
													// appMessageId.
													return createMessage(threadId, "", audioAttach, appMessageId);

												}
											}
										}
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Crear un nuevo mensaje de audio en los servidores
	 *
	 * @param text				Texto del mensaje
	 * @param attachmentList	Datos de audio del mensaje
	 * @return                  True si no hay error
	 */
	private boolean createMessage(long threadId, String text, ArrayList<AudioAttachment> attachmentList,
								  String appMessageId)
	{
		boolean success = false;
		HttpRequestTask httpRequestTask = new HttpRequestTask(context, false, null);
		// The request object carries only the audio attachments (images are null) and the
		// appMessageId. The positional args follow: thread id first, then text.
		RpcRequest rpcRequest = new RpcRequest("create_message", new CreateMessageRequest()
				.setImagesAndMedia(null, attachmentList).setAppMessageId(appMessageId));
		rpcRequest.addToArgs(threadId)
				.addToArgs(text);
		HttpResponse httpResponse = httpRequestTask.request(context, rpcRequest, false);
		JSONObject jsonResponse = HttpRequestTask.parseResponse(context, httpResponse, false);
		ArrayList<ImageItem> itemArrayList = new ArrayList<>();
		Message message = null;

		// success needs the server result and a parsed message. Gson errors below leave it false,
		// so the message and caches are not saved.
		if (httpResponse != null && jsonResponse != null && jsonResponse.optBoolean("result"))
		{
			JSONObject json = jsonResponse.optJSONObject("body");
			if (json != null)
			{
				Gson gson = new Gson();
				try
				{
					message = gson.fromJson(json.toString(), Message.class);
					// Besides completing the message, this fills itemArrayList with the message's
					// image items, which are cached below.
					MessageHelper.fillMessageFromJson(gson, message, json, itemArrayList);
					success = message != null;
				}
				catch (JsonSyntaxException e) {}
			}
		}

		if (success)
		{
			// The message is saved only when the owner is known. The images and the group update
			// time are saved under this.threadId either way.
			if (ownerId != null)
				MessageHelper.saveMessage(ownerId.longValue(), message);
			FeedMessageCache.saveImages(this.threadId, itemArrayList);
			MessageHelper.updateGroupUpdateTime(Long.valueOf(this.threadId), message);
		}

		return success;
	}

	/**
	 * Indica si un archivo de audio esta pendiente de subir al servidor
	 *
	 * @param threadId			Identificador del hilo de mensajes al que pertenece
	 * @param appMessageId		Identificador del mensaje en aplicacion
	 */
	public static boolean isPending(long threadId, String appMessageId)
	{
		// A task matches when its thread id is equal and its appMessageId equals the given one,
		// ignoring case. A null id on either side never matches.
		for (MediaUploadTask task : pendingUploads)
		{
			if (threadId == task.threadId &&
					task.appMessageId != null && appMessageId != null && task.appMessageId.equalsIgnoreCase(appMessageId))
				return true;
		}
		return false;
	}

	private boolean createConversation(long recipient, String content, ArrayList<AudioAttachment> attachmentList) {
		HttpRequestTask conversationTask = new HttpRequestTask(context, false, null);
		ArrayList<Long> recipients = new ArrayList<>();
		recipients.add(recipient);
		RpcRequest rpcRequest;
		// With an empty attachment list the RPC is sent without a media body.
		if (!attachmentList.isEmpty())
			rpcRequest = new RpcRequest("create_conversation", new ImagesMediaRequest()
					.setImagesAndMedia(null, attachmentList));
		else
			rpcRequest = new RpcRequest("create_conversation");
		// Positional args: recipient list, then a null, then the text content.
		rpcRequest.addToArgs(recipients)
				.addToArgs(null)
				.addToArgs(content);
		HttpResponse httpResponse = conversationTask.request(context, rpcRequest, false);
		JSONObject response = HttpRequestTask.parseResponse(context, httpResponse, false);
		if (httpResponse != null && response != null && response.optBoolean("result") && response.optJSONObject("body") != null) {
			JSONObject json = response.optJSONObject("body");
			Gson gson = new Gson();
			try {
				ConversationBase base = gson.fromJson(json.toString(), ConversationBase.class);
				// The conversation is cached under this task's ownerId and threadId, so ownerId
				// has to be set before this call.
				FeedMessageCache.saveConversation(FeedMessageCache.toConversation(base), ownerId, threadId);
				return true;
			} catch (JsonSyntaxException e) {}
		}
		return false;
	}

}
