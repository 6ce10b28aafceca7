/*
 * Sends files from a conversation in two ways: through the FileDialog browser, and through a
 * gallery pick whose result the test hands back. It checks what the app stores, what the peer
 * receives and which files are refused. A second test has the peer send two files and taps them: a
 * known type is saved under the Offline folder and opened with a VIEW intent, and an unknown type
 * brings an alert. The last test opens FileDialog alone on a folder that does not exist, with no
 * hub or sign-in.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetra.FileDialog;
import com.ixreto.R;
import com.valbetia.smp.activities.ConversationActivity;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;
import com.valbetia.smpwrapper.models.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A document sent from a conversation, and a received file opened. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest extends AppTestSupport {

    private Activity conversation;

    private Activity openConversation(HomeActivity home, Identity contact) {
        // Opens the conversation directly, with the contact's token as an extra, without going
        // through Home.
        Intent intent = new Intent(home, ConversationActivity.class).putExtra(ConversationActivity.EXTRA_IDENT_TOKEN, contact.getToken());
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    /** Browses from the storage root through the folders to the file and selects it. */
    private void sendThroughDocumentBrowser(String... names) {
        conversation.findViewById(R.id.conversationImageButtonAttach).performClick();
        conversation.findViewById(R.id.conversationAttachFile).performClick();
        // Tapping attach and then file starts FileDialog for a result, and the test builds it from
        // that request.
        ShadowActivity.IntentForResult browse = shadowOf(conversation).getNextStartedActivityForResult();
        Activity browser = Robolectric.buildActivity(FileDialog.class, browse.intent).setup().get();
        ListView list = (ListView) browser.findViewById(android.R.id.list);
        for (String name : names) {
            int position = 0;
            // Finds each name's position by scanning the adapter's File items. Each click opens a
            // folder or picks a file, so the names go from the storage root downward.
            while (!name.equals(((File) list.getAdapter().getItem(position)).getName())) {
                position++;
            }
            shadowOf(list).performItemClick(position);
        }
        // The path shown must be the chosen file under external storage, for example
        // <root>/Documents/note.txt.
        assertEquals(new File(Environment.getExternalStorageDirectory(), String.join("/", names)).getPath(),
                ((TextView) browser.findViewById(R.id.path)).getText().toString());
        browser.findViewById(R.id.fdButtonSelect).performClick();
        // Select sets FileDialog's result, which is handed back to the conversation with the
        // original request intent.
        shadowOf(conversation).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    /** Picks the image from the gallery. */
    private void sendPhoto(Uri picked) {
        conversation.findViewById(R.id.conversationImageButtonAttach).performClick();
        conversation.findViewById(R.id.conversationAttachPhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(conversation).getNextStartedActivityForResult();
        // The gallery's answer is RESULT_OK, with the picked content URI as its data.
        shadowOf(conversation).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void documentOrPhotoIsSentAsAFileMessageAndOneOverTheLimitOrNotOnThePhoneIsRefused() throws Exception {
        HomeActivity home = signedInHome().get();
        Peer peer = newPeer("Bea", "+15550002");
        Identity contact = pairWithApp(home, peer);
        File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
        documents.mkdirs();
        byte[] body = "meeting at noon".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(documents, "note.txt").toPath(), body);
        // huge.bin holds 5 * 1024 * 1024 + 1 = 5,242,881 zero bytes, one byte over 5 MiB, and is
        // expected to be refused.
        Files.write(new File(documents, "huge.bin").toPath(), new byte[5 * 1024 * 1024 + 1]);
        conversation = openConversation(home, contact);

        sendThroughDocumentBrowser("Documents", "note.txt");
        List<Message> stored = Initializer.getInstance(app).getAllMessagesByToken(contact.getToken());
        assertEquals(1, stored.size());
        assertEquals(Message.TYPE_FILE, stored.get(0).getType());
        // A file message stores the file's name as its text.
        assertEquals("note.txt", stored.get(0).getText());
        waitFor(() -> peer.lastReceivedId != 0);
        Message received = peer.lastMessage(peer.token);
        assertEquals("note.txt", received.getText());
        // The peer gets the same name and exactly the same bytes.
        assertArrayEquals(body, received.getFileBody());

        sendThroughDocumentBrowser("Documents", "huge.bin");
        assertEquals(app.getString(R.string.file_too_large_title), dialogText(latestDialog(), R.id.dialogSingleTitle));
        // The refusal leaves the count at one message.
        assertEquals(1, Initializer.getInstance(app).getAllMessagesByToken(contact.getToken()).size());

        DeviceProviders.Media gallery = DeviceProviders.Media.install();
        File photo = new File(documents, "photo.png");
        Files.write(photo.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        // The gallery row's _data holds the photo's path. The stored message, now the second,
        // takes its file name from that path.
        sendPhoto(gallery.add(photo.getPath()));
        assertEquals("photo.png", Initializer.getInstance(app).getAllMessagesByToken(contact.getToken()).get(1).getText());
        // an image kept only online has no file on the phone
        sendPhoto(gallery.add(null));
        shownDialog(R.id.dialogSingleText, app.getString(R.string.file_sending_error_msg));
        // With _data null there is no file to send, so an error alert appears and the count stays
        // at two.
        assertEquals(2, Initializer.getInstance(app).getAllMessagesByToken(contact.getToken()).size());
    }

    /** Taps the received file's row in the conversation. */
    private void tapReceived(int position) {
        ListView list = (ListView) conversation.findViewById(R.id.conversationListView);
        View row = list.getAdapter().getView(position, null, list);
        // Builds the row fresh, with no view to recycle, and clicks the text inside its received
        // content.
        row.findViewById(R.id.rowConversationContent_received).findViewById(R.id.rowConversationText).performClick();
    }

    @Test
    public void receivedFileOpensFromTheOfflineFolderByItsTypeAndAnUnknownTypeIsRefused() throws Exception {
        HomeActivity home = signedInHome().get();
        Peer peer = newPeer("Bea", "+15550003");
        Identity contact = pairWithApp(home, peer);
        byte[] photo = { (byte) 0x89, 'P', 'N', 'G' };
        // Each AddMsg on the peer's bindings is expected to deliver one file, so the wait holds
        // until both are stored on the app's side.
        peer.bindings.AddMsg(new Message(peer.token, "photo.png", photo));
        peer.bindings.AddMsg(new Message(peer.token, "notes.unknownext", new byte[] { 1 }));
        waitFor(() -> Initializer.getInstance(app).getAllMessagesByToken(contact.getToken()).size() == 2);
        conversation = openConversation(home, contact);

        tapReceived(0);
        Intent view = nextStarted(Intent.ACTION_VIEW);
        // Tapping row 0 saves the file as Offline/photo.png under external storage and opens it
        // with an ACTION_VIEW intent of type image/png that points at that file. The saved bytes
        // must equal the ones sent.
        File saved = new File(Environment.getExternalStorageDirectory(), "Offline/photo.png");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals(Uri.fromFile(saved), view.getData());
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));

        tapReceived(1);
        // A file whose type is not known is not opened, and an alert says so.
        shownDialog(R.id.dialogSingleText, "Unknown file type!");
    }

    @Test
    public void folderThatCannotBeReadGetsAnAlertAndBackCancels() throws Exception {
        Intent intent = new Intent(app, FileDialog.class).putExtra("START_PATH", "/no/such/folder").putExtra("THEME", 2);
        Activity browser = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
        shownDialog(R.id.dialogSingleText, app.getString(R.string.cant_read_folder));
        // Nothing can be selected while the folder cannot be read, and pressing back ends the
        // browser with RESULT_CANCELED.
        assertFalse(browser.findViewById(R.id.fdButtonSelect).isEnabled());
        browser.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
    }
}
