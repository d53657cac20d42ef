// Stand-in for the mail helper library (mail.support.util.MailHelper). Starts the device's mail
// app with the subject and the HTML body; falls back to a plain send intent when no app handles
// mailto:.
package mail.support.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

public final class MailHelper {
    private MailHelper() {
    }

    public static void send(Context context, String subject, String htmlBody) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("message/rfc822");
            send.putExtras(intent);
            Intent chooser = Intent.createChooser(send, subject);
            if (!(context instanceof Activity))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }
}
