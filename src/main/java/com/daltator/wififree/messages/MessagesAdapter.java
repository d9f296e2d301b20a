/*
 * Shows the stored messages as list rows and applies the user's read and delete actions to the
 * row, the database row and the pending-request queue. getInstance strips deleted messages and
 * then builds data, one string map per message, so a row position indexes both data and
 * mensajeList. Every status change edits the Message in mensajeList and writes it through
 * MessagesDBHelper; read and delete also queue a status request. Each change then rebuilds data
 * before notifyDataSetChanged. In edit mode, clicks toggle entries of selectedList, and the bulk
 * methods read those entries.
 */
package com.daltator.wififree.messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.daltator.wififree.R;
import com.daltator.wififree.utils.Ln;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter for messages, with an edit mode where rows can be selected for bulk read or delete.
 * Rows come from data, a map copy of mensajeList; neither holds deleted messages.
 */
public class MessagesAdapter extends SimpleAdapter {

    private static final String tag = "MensajesAdapter";

    static int resource = R.layout.listview_mensajes;
    /**
     * Handed to SimpleAdapter's constructor, but getView fills each row itself from data without
     * calling super, so these arrays do not decide what a row shows.
     */
    public static String[] from = new String[] {"iconURL", "title", "description", "status"};
    public static int[] to = new int[] {R.id.imageViewIcon, R.id.textViewTitle, R.id.textViewDescription};
    /**
     * Row maps keyed iconURL, title, description and status; replaced rather than edited after
     * each status change, so it can differ from the list given to super.
     */
    ArrayList<HashMap<String, String>> data;
    Context context;
    MessagesDBHelper dbhelper;
    ArrayList<Message> mensajeList;
    /**
     * Sized once at construction from the row count; deletes shrink data and mensajeList but not
     * this array.
     */
    private boolean[] selectedList;

    boolean isInEditMode = false;

    private MessagesAdapter(Context context, ArrayList<HashMap<String, String>> data, ArrayList<Message> mensajeList) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = data;
        this.selectedList = new boolean[data.size()];
        this.mensajeList = mensajeList;
        this.dbhelper = MessagesDBHelper.getInstance(context);
    }

    /**
     * Retrieves a new MensajesAdapter with the given data. Returns null if the context is null.
     *
     * @param context
     * @param mensajeList
     * @return
     */
    public static MessagesAdapter getInstance(Context context, ArrayList<Message> mensajeList) {
        MessagesAdapter adapter = null;
        if (context != null) {
            // Rows leave out deleted messages, so they leave mensajeList too and positions index both.
            for (int i = mensajeList.size() - 1; i >= 0; i--)
                if (mensajeList.get(i).getStatus().equalsIgnoreCase(Message.STATE_DELETED))
                    mensajeList.remove(i);
            ArrayList<HashMap<String, String>> data = updateAdapterData(mensajeList);
            adapter = new MessagesAdapter(context, data, mensajeList);
        }
        return adapter;
    }

    /**
     * Rebuilds every row map from the messages' current fields and skips any message whose status
     * is D in any case. For example, messages with statuses S, D and R give two maps, for the
     * first and third messages.
     */
    private static ArrayList<HashMap<String, String>> updateAdapterData(ArrayList<Message> mensajeList) {
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        for (Message m : mensajeList) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("iconURL", m.iconURL);
            map.put("title", m.title);
            map.put("description", m.description);
            map.put("status", m.getStatus());
            if (!m.getStatus().equalsIgnoreCase(Message.STATE_DELETED)) {
                data.add(map);
            }
        }
        return data;
    }

    public ArrayList<Message> getMensajeList() {
        return mensajeList;
    }

    /**
     * Counts the data field rather than SimpleAdapter's own list, because data is reassigned on
     * each status change while the list given to super stays the old one; the result of the super
     * call is discarded.
     */
    @Override
    public int getCount() {
        super.getCount();
        return data.size();
    }

    /**
     * Builds each row by hand from data: the title and description text, a status icon, the
     * edit-mode checkbox, and then a remote icon load that can replace the status icon.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            v = View.inflate(context, resource, null);
        }

        AQuery aq = new AQuery(v);
        ImageView ivIcon = (ImageView)v.findViewById(R.id.imageViewIcon);
        TextView tvSubject = (TextView)v.findViewById(R.id.textViewTitle);
        tvSubject.setText(data.get(position).get("title"));

        TextView tvBody = (TextView)v.findViewById(R.id.textViewDescription);
        tvBody.setText(data.get(position).get("description"));

        String status = Message.STATE_SENT;
        try {
            status = data.get(position).get("status");
        } catch (NumberFormatException e) {
            Ln.e(e, "Error getting the view.");
        }

        Ln.d(tag + " " + String.format("Message %d current state is %s", position, status));

        // S shows the blue icon and R the gray one; any unknown code clears the image. D is not
        // expected here because data leaves deleted messages out.
        if (status.equalsIgnoreCase(Message.STATE_SENT)) {
            Ln.d(tag + " " + String.format("Message %d detected UNREAD", position));
            ivIcon.setImageResource(R.drawable.icon_messages_main_blue);
        } else if (status.equalsIgnoreCase(Message.STATE_READ)) {
            Ln.d(tag + " " + String.format("Message %d detected READ", position));
            ivIcon.setImageResource(R.drawable.icon_messages_main_gray);
        } else if (status.equalsIgnoreCase(Message.STATE_DELETED)) {
            Ln.d(tag + " " + String.format("Message %d detected DELETED. Shouldn't have got this far.", position));
        } else {
            Ln.d(tag + " " + String.format("Message %d detected in UNKNOWN state", position));
            ivIcon.setImageDrawable(null);
        }

        ImageView ivCheck = (ImageView)v.findViewById(R.id.imageViewCheck);
        // Set on every bind because convertView can be a recycled row drawn in the other mode.
        ivCheck.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
        if (isInEditMode) {

            if (selectedList[position]) {
                ivCheck.setImageResource(R.drawable.icon_messages_checkbox_checked);
            } else {
                ivCheck.setImageResource(R.drawable.icon_messages_checkbox_unchecked);
            }

        }

        String icon = data.get(position).get("iconURL");
        Ln.d("Loading Icon " + icon);

        // Loads only when the URL has some character other than a space, so an icon URL made only
        // of spaces keeps the status icon; otherwise AQuery loads the remote image into the same
        // view.
        if (!icon.replace(" ", "").equalsIgnoreCase("")) {
            aq.id(R.id.imageViewIcon).image(icon);
        }

        return v;
    }

    /**
     * Marks all the selected items as read
     */
    public void markAllAsRead() {
        // Forward order works here because marking a message read never removes entries, so the
        // indices stay aligned with selectedList.
        for (int i = 0; i < selectedList.length; i++) {
            if (selectedList[i]) {
                markAsRead(i);
            }
        }
        clearSelectedList();
        notifyDataSetChanged();
    }

    /**
     * Method that handles user click on a list element.
     *
     * @param position
     */
    public void userClick(int position) {
        // In edit mode a click only toggles the selection and redraws; outside edit mode it marks
        // that row read.
        if (isInEditMode) {
            selectedList[position] = !selectedList[position];
            notifyDataSetChanged();
        } else {
            markAsRead(position);
        }

    }

    /**
     * Method that sets the state of the Message at position to read.
     *
     * @param position
     */
    public void markAsRead(int position) {
        try {
            Message m = mensajeList.get(position);
            // An already-read message is skipped, so no duplicate request is queued. For any other
            // message the order is object, then database row, then request queue, then rows.
            if (m.getStatus().equalsIgnoreCase(Message.STATE_READ)) {
                Ln.d(tag + " " + "Message is already READ. Ignoring...");
            } else {
                m.setStatus(Message.STATE_READ);
                mensajeList.set(position, m);
                dbhelper.update(m);
                dbhelper.insertUpdateRequest(m.idNotificationToken, Message.STATE_READ);
                data = updateAdapterData(mensajeList);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            Ln.e(e, "MensajesAdapter No 'Mensaje' object found at: " + position);
        }
    }

    /**
     * Marks the message at position as unread.
     *
     * @param position
     */
    public void markAsUnread(int position) {
        try {
            Message m = mensajeList.get(position);
            m.setStatus(Message.STATE_SENT);
            mensajeList.set(position, m);
            // Unlike markAsRead, this writes even when the status is already S and queues no
            // request, so the change reaches only the local database.
            dbhelper.update(m);
            data = updateAdapterData(mensajeList);
            notifyDataSetChanged();
        } catch (Exception e) {
            Ln.e("MensajesAdapterNo 'Mensaje' object found at: " + position);
        }
    }

    /**
     * Returns the number of unread messages in the current list.
     *
     * @return
     */
    public int getUnreadMessages() {
        // Counts status S across mensajeList, which holds no deleted messages after getInstance
        // and markAsDeleted.
        int unread = 0;
        for (Message m : mensajeList) {
            if (m.getStatus().equalsIgnoreCase(Message.STATE_SENT)) {
                unread++;
            }
        }
        Ln.d(tag + " " + String.format("%d messages detected unread.", unread));
        return unread;
    }

    /**
     * Marks the message in position as deleted
     *
     * @param position
     */
    public void markAsDeleted(int position) {
        try {
            Message m = mensajeList.get(position);
            if (m.getStatus().equalsIgnoreCase(Message.STATE_DELETED)) {
                Ln.d(tag + " " + "Message is already DELETED. Ignoring...");
            } else {
                m.setStatus(Message.STATE_DELETED);
                // The message leaves mensajeList here, after setStatus on the same object, so the
                // database update that follows still receives status D; every later row shifts up
                // one position.
                mensajeList.remove(position);
                dbhelper.update(m);
                dbhelper.insertUpdateRequest(m.idNotificationToken, Message.STATE_DELETED);
                data = updateAdapterData(mensajeList);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            Ln.e("MensajesAdapter No 'Mensaje' object found at: " + position);
        }
    }

    /**
     * Marks all the selected items as deleted
     */
    public void markAllAsDeleted() {
        // Walks from the last index, so removing one message does not shift the selected rows
        // still to be visited. For example, with rows 1 and 3 selected, deleting row 3 first
        // leaves row 1 in place.
        for (int i = selectedList.length - 1; i >= 0; i--) {
            if (selectedList[i]) {
                markAsDeleted(i);
            }
        }
        clearSelectedList();
        notifyDataSetChanged();
    }

    public boolean isInEditMode() {
        return isInEditMode;
    }

    /**
     * Sets the edit mode of the adapter
     *
     * @param isInEditMode
     */
    public void setInEditMode(boolean isInEditMode) {
        this.isInEditMode = isInEditMode;
        // Entering edit mode starts with nothing selected; leaving it keeps the flags, which are
        // cleared on the next entry.
        if (isInEditMode)
            clearSelectedList();
        notifyDataSetChanged();
    }

    /**
     * Clears all items from the selected list
     */
    private void clearSelectedList() {
        if (selectedList != null) {
            for (int i = 0; i < selectedList.length; i++) {
                selectedList[i] = false;
            }
        }
    }

}
