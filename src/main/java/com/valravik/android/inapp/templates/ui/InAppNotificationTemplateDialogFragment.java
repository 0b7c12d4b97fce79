/*
 * Displays in-app messages one page at a time. onCreateView reads the headers and colours from the
 * arguments, wires the previous and next buttons, and shows the first page. show resets the page
 * to its header title and asks PyzeInAppMessagesManager for the full message. showMessage then
 * fills in the body, an optional picture and up to three buttons. The field position is the shared
 * state: navigation clicks step it, and an asynchronous answer is applied only while position
 * still points at the header it was requested for. A button click builds a Pyze.InAppStatus,
 * passes it to PyzeManager.onInAppButtonClicked and dismisses the dialog.
 */
package com.valravik.android.inapp.templates.ui;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvirio.bubbleblaster.R;
import com.valravik.android.Pyze;
import com.valravik.android.PyzeManager;
import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.imagedownload.PyzeImageDownloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the in-app messages of "metadataList" one at a time, in the colours of "customMsg". Each
 * shown message is fetched whole, which marks it read. A button click reaches the caller's
 * listener as a Pyze.InAppStatus and closes the dialog.
 */
public class InAppNotificationTemplateDialogFragment extends DialogFragment {

    public interface OnButtonClickListener {
        void onButtonClicked(Pyze.InAppStatus status);
    }

    /**
     * The order fixes the mapping: the i-th entry of the message's "buttons" array goes to the
     * i-th view, and i becomes InAppStatus.buttonId.
     */
    private static final int[] BUTTON_IDS = {R.id.firstButton, R.id.secondButton, R.id.thirdButton};

    private ArrayList<MetadataList.Metadata> messages;
    private CustomMessage customMessage;
    /**
     * The index in messages of the page on screen. Navigation clicks step from it, and late
     * answers are checked against it.
     */
    private int position;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold a "metadataList" with at least one header, because show(0) below
        // calls messages.get(0).
        messages = getArguments().getParcelableArrayList("metadataList");
        customMessage = (CustomMessage) getArguments().getSerializable("customMsg");
        // The colour fields of the CustomMessage in use go through Color.parseColor, which throws
        // IllegalArgumentException for a string it cannot parse.
        if (customMessage == null) {
            customMessage = new CustomMessage();
        }
        root = inflater.inflate(R.layout.fragment_in_app_notification_layout, container, false);
        root.findViewById(R.id.mainLayout).setBackgroundColor(Color.parseColor(customMessage.backgroundColor));
        root.findViewById(R.id.bottom_bar_container_0).setBackgroundColor(Color.parseColor(customMessage.navigationBarColor));
        // Neither click handler checks bounds; they rely on show disabling previous on the first
        // page and next on the last.
        root.findViewById(R.id.btn_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(position - 1);
            }
        });
        root.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(position + 1);
            }
        });
        show(0);
        return root;
    }

    private void show(int index) {
        // position is set before the request is made, so an answer still pending for the page
        // being left fails the check in onMessageReceived.
        position = index;
        final MetadataList.Metadata metadata = messages.get(index);
        ((TextView) root.findViewById(R.id.counter_textview)).setText((index + 1) + getString(R.string._of_) + messages.size());
        // On index 0 of 3, only next is enabled; with a single message, both buttons are disabled.
        root.findViewById(R.id.btn_previous).setEnabled(index > 0);
        root.findViewById(R.id.btn_next).setEnabled(index < messages.size() - 1);
        ((TextView) root.findViewById(R.id.headerTextview)).setText(metadata.title);
        ((TextView) root.findViewById(R.id.msgTextview)).setText("");
        root.findViewById(R.id.mainImage).setVisibility(View.GONE);
        root.findViewById(R.id.in_app_image_download_progress).setVisibility(View.GONE);
        for (int id : BUTTON_IDS) {
            root.findViewById(id).setVisibility(View.GONE);
        }

        // Nothing cancels this request when the page changes or the dialog closes, which is why
        // the callback checks position and getActivity before touching the views.
        PyzeInAppMessagesManager.getInstance().getMessageWithMid(getActivity(), metadata.mid, new PyzeInAppMessagesManager.GetMessageListener() {
            @Override
            public void onMessageReceived(JSONObject message) {
                // a late answer for a message no longer shown, or after the dialog closed, is dropped
                if (message == null || position != messages.indexOf(metadata) || getActivity() == null) {
                    return;
                }
                showMessage(metadata, message);
            }
        });
    }

    private void showMessage(final MetadataList.Metadata metadata, final JSONObject message) {
        ((TextView) root.findViewById(R.id.headerTextview)).setText(message.optString("title", metadata.title));
        ((TextView) root.findViewById(R.id.msgTextview)).setText(message.optString("msg"));

        String imageUrl = message.optString("imageUrl");
        // optString returns "" for a missing key, so a message without "imageUrl" skips the
        // download and the picture stays hidden.
        if (!imageUrl.isEmpty()) {
            final View progress = root.findViewById(R.id.in_app_image_download_progress);
            progress.setVisibility(View.VISIBLE);
            // Progress is not requested and the id 0 is not used, so only onComplete and onError
            // matter. Both hide the spinner, and they arrive on the main thread, where the
            // downloader posts them.
            new PyzeImageDownloader(new PyzeImageDownloader.OnImageLoaderListener() {
                @Override
                public void onError(PyzeImageDownloader.ImageError error) {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onProgressChange(int percent) {
                }

                @Override
                public void onComplete(Bitmap bitmap, int id) {
                    progress.setVisibility(View.GONE);
                    ImageView image = (ImageView) root.findViewById(R.id.mainImage);
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                }
            }).download(imageUrl, false, 0);
        }

        JSONArray buttons = message.optJSONArray("buttons");
        // Math.min caps the count at the three views. For example, five buttons show the first
        // three, and a missing "buttons" array shows none.
        for (int i = 0; buttons != null && i < Math.min(buttons.length(), BUTTON_IDS.length); i++) {
            final JSONObject button = buttons.optJSONObject(i);
            // Copied into a final local so that each click listener captures its own loop index.
            final int buttonId = i;
            Button view = (Button) root.findViewById(BUTTON_IDS[i]);
            view.setText(button.optString("title"));
            view.setTextColor(Color.parseColor(customMessage.buttonTextColor));
            view.setBackgroundColor(Color.parseColor(customMessage.buttonBackgroundColor));
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Pyze.InAppStatus status = new Pyze.InAppStatus();
                    status.status = true;
                    status.mId = metadata.mid;
                    status.cId = metadata.cid;
                    // Uses the same title rule as the header shown above, so the reported title
                    // matches what the user saw.
                    status.title = message.optString("title", metadata.title);
                    status.buttonId = buttonId;
                    status.deeplinkUrl = button.optString("deeplinkUrl");
                    PyzeManager.onInAppButtonClicked(status);
                    // The dialog is dismissed after reporting, so a single click reports a single
                    // status.
                    dismiss();
                }
            });
        }
    }
}
