package com.daltator.wififree.messages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.daltator.wififree.R;
import com.daltator.wififree.utils.DaltatorToast;
import com.daltator.wififree.utils.Ln;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replays pending update requests stored in the database, then fetches notifications since the
 * last request, stores them and reports the count, or -1 or -2.
 */
public class MessagesGetterTask extends AsyncTask<String, String, Integer> {

    /**
     * Interfaz que puede implementar una clase para que se actualice cuando terminen de añadirse todos los mensajes a la
     * Base de Datos.
     */
    public interface MensajesUpdateCallback {
        /**
         * Método que se ejecuta cuando se han actualizado todos los mensajes en la Base de Datos
         * @param numMessagesAdded Número de mensajes recibidos, o un valor negativo si hubo un error
         */
        public void updateMessages(int numMessagesAdded);
    }

    final boolean notify; // show the progress to the user with a toast
    ArrayList<Message> mensajeList = new ArrayList<Message>();
    /**
     * onProgressUpdate casts this to Activity when notify is true, so a plain Context only works
     * with notify false.
     */
    final Context activity;
    final String uuid;
    final MensajesUpdateCallback callback;
	final String lastUpdateRequest;
	/** The date the fetch was asked at, saved as the next last-request date once it succeeds. */
	String requestNow;

	private static final String tag = "MensajesGetterTask";

    /**
     * Actualiza los mensajes de la Base de Datos (notifications)
     * @param notify Decide si notificar al usuario con un toast el progreso de su ejecución
     * @param activity Actividad o contexto a partir de la cual se ejecutará la tarea
     * @param callback Objecto que implementa un interfaz que notificará cuando finalice la ejecución
     * @param uuid Identificador único del usuario, anteriormente obtenido en el registro
     */
    public MessagesGetterTask(boolean notify, Context activity, MensajesUpdateCallback callback, String uuid) {
    	this.notify = notify;
        this.uuid = uuid;
        this.activity = activity;
        this.callback = callback;
		// The last-request date is read when the task is built, not when it runs.
		lastUpdateRequest = MessagesFragment.getLastUpdateRequest();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... baseUrl) {
        // returns the number of messages received, or -1 / -2 if error
        MessagesDBHelper dbhelper = MessagesDBHelper.getInstance(activity);

        ArrayList<MessagesUpdateRequest> requestList = dbhelper.getAllUpdateRequests();

        // Pending requests are replayed in order, and each is deleted only after a non-null
        // response. The first null (-1) or exception (-2) ends the task, keeps the remaining
        // requests for a later run and skips fetching messages.
        for (MessagesUpdateRequest r : requestList) {
            try {
                JSONObject jObject = MessagesUtils.getJSONObject(r.request, true, null);
                if (jObject != null) {
                    dbhelper.deleteUpdateRequest(r.id);
                }
                else
                    return -1;
            }
            catch (Exception e) {
                Ln.e(e, "Can not retrieve updated messages.");
                e.printStackTrace();
                return -2;
            }
        }

		requestNow = MessagesFragment.getUpdateRequestNow();
		String urlParam = "";

		try {
			// The date contains a space and colons, so "1970-01-01 10:00:00" is sent as
			// "1970-01-01+10%3A00%3A00". UTF-8 is a charset every Java runtime must support.
			urlParam = urlParam + baseUrl[0] + "?uuid=" + uuid + "&lastupdate=" + URLEncoder.encode(lastUpdateRequest, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
            Ln.e(e1, "Error while parsing the url.");
			e1.printStackTrace();
			urlParam = baseUrl[0] + "?uuid=" + uuid + "&lastupdate=" + lastUpdateRequest.replace(" ", "%20");
		}

        JSONObject jObject = MessagesUtils.getJSONObject(urlParam, false, null);

        if (jObject != null) {
        	try {
        		Ln.d(tag + jObject.toString(2));
        	}
        	catch (JSONException e) {
        		Ln.e(e, "Error printing json");
        	}

            try {
                // A response without a "notifications" array is handled by the daltator_result branch
                // below.
                JSONArray jArray = jObject.getJSONArray("notifications"); // could throw an exception

                // Mensajes recuperados en formato JSON que queremos añadir a la base de datos
                for (int i = 0; i < jArray.length(); ++i) {
                    JSONObject jMensaje = jArray.getJSONObject(i);

                    Message m = Message.fromJSONObject(jMensaje);
                    // Messages with status "D", in any case, and entries that do not parse are not
                    // stored.
                    if (m != null && !m.getStatus().equalsIgnoreCase(Message.STATE_DELETED))
                        mensajeList.add(m);
                }
            }
            catch (JSONException e) {
                try {
                    JSONObject jDaltatorResult = jObject.getJSONObject("daltator_result");

                    try {
                        // A daltator_result with a description means there are no new messages.
                        // Returning -1 keeps the previous last-request date.
                        jDaltatorResult.getString("description"); // could throw an exception

                        // El usuario no tiene mensajes (no pasa nada)
                        publishProgress(activity.getResources().getString(R.string.no_new_messages));
                        return -1;

                    }
                    catch (Exception e1) {
                        Ln.e(e1, "Error while getting the error description.");
                        return -1;
                    }
                }
                catch (JSONException e1) {
                    Ln.e(e1, "Error while getting the json with the key daltator_result.");
                    publishProgress(activity.getResources().getString(R.string.server_error));
                    return -1;
                }
            }


            // Añadimos los mensajes al nuestra base de datos interna
            for (int i = 0; i < mensajeList.size(); ++i) {
                // Insert failures are logged and skipped, so the reported count is of parsed
                // messages, not of stored rows.
                try {
                    dbhelper.insert(mensajeList.get(i));
                }
                catch (RuntimeException e) {
                    Ln.e(e, "Error while inserting the message to the database.");
                }
            }
            publishProgress(mensajeList.size() + " " + activity.getResources().getString(R.string.updated_messages));
            return mensajeList.size();
        }
        else
            return -1; // there was an error or there is no data - don't delete any messages

    }

	@Override
	protected void onProgressUpdate(final String... values) {
		super.onProgressUpdate(values);
		if (notify)
			((Activity) activity).runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 DaltatorToast.show(activity, values[0]);
			     }
			});
	}

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

		// Actualizamos la fecha de la última petición
        if (result >= 0) {
            MessagesFragment.saveUpdateRequest(requestNow);
        }

        // Call callback
        callback.updateMessages(result);
    }
}
