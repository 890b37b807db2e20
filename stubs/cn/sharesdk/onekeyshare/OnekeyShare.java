// Stand-in for MobTech ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (SDK not served by any
// registry): instead of ShareSDK's platform grid, show() opens Android's share chooser with the
// title, text and link (and the image file, if it exists).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {
    private boolean ssoDisabled;
    private String title;
    private String titleUrl;
    private String text;
    private String imagePath;
    private String url;

    /**
     * ShareSDK would sign in to a platform through its web page rather than its app; the chooser
     * signs in to nothing, so this is only recorded.
     */
    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void show(Context context) {
        StringBuilder body = new StringBuilder();
        if (text != null) {
            body.append(text);
        }
        String link = url != null ? url : titleUrl;
        if (link != null) {
            body.append(body.length() > 0 ? "\n" : "").append(link);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        if (imagePath != null && new File(imagePath).isFile()) {
            Intent withImage = new Intent(intent);
            withImage.setType("image/*");
            withImage.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            try {
                startChooser(context, withImage);
                return;
            } catch (RuntimeException e) {
                // file:// links may not leave the app on newer systems; share the text alone.
            }
        }
        startChooser(context, intent);
    }

    private void startChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
