/*
 * Shows a bottom sheet of share targets and sends a fixed title plus the current text and URL to a
 * WeChat chat, to QQ, or to the system share chooser. showWithContent sets the text and URL,
 * falling back to built-in defaults for empty values, and then shows the dialog. onClick picks the
 * target, posts a task-finish message for any real share, and dismisses. QQ results come back
 * through ShareListener, which relies on the hosting activity forwarding its results to
 * onActivityResult.
 */
package com.bratalia.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.control.MessageThread;
import com.bratalia.net.BitmapUtils;
import com.bratalia.social.TencentApi;
import com.bratalia.social.WeChatApi;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.utils.Logger;

import org.json.JSONObject;

public class ShareDialog extends ActivityDialog implements View.OnClickListener {

	private static final String TAG = ShareDialog.class.getSimpleName();
	/**
	 * One listener instance is passed both to shareToQQ and to onActivityResultData, so QQ results
	 * reach the same toasts.
	 */
	private ShareListener shareListener = new ShareListener();
	/**
	 * This default text and the default URL below match the values showWithContent restores when
	 * it is given empty input.
	 */
	private String shareText = "网罗数百小说站，海量书籍随你挑，快来和我一起阅读吧";
	private String shareUrl = "http://reader.example/index.php";

	public ShareDialog(Context context) {
		super(context, R.style.CustomDialog);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_share);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Pins the window to the bottom edge at full width and content height, with a light 0.2
		// dim behind it.
		params.gravity = Gravity.BOTTOM;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.dimAmount = 0.2f;
		window.setAttributes(params);
		window.setWindowAnimations(R.style.BottomPopupAnimation);
		window.setBackgroundDrawable(null);

		findViewById(R.id.btn_wx).setOnClickListener(this);
		findViewById(R.id.btn_qq).setOnClickListener(this);
		findViewById(R.id.btn_other).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// btn_cancel has no case and falls to default, so a cancel tap only dismisses.
		switch (v.getId()) {
		case R.id.btn_wx:
			// false selects the chat scene rather than the timeline.
			shareToWeChat(false);
			break;
		case R.id.btn_qq:
			shareToQq();
			break;
		case R.id.btn_other:
			shareToOther();
			break;
		default:
			break;
		}
		// The task-finish message is sent as soon as a share target is tapped, before any share
		// result is known; cancel skips it.
		if (v.getId() != R.id.btn_cancel) {
			MessageThread.getInstance().sendMessage(MessageThread.MessageType.TASK_FINISH,
					Integer.valueOf(6));
		}
		dismiss();
	}

	/**
	 * 分享到qq
	 */
	private void shareToQq() {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title",
				"默默书社");
		params.putString("summary", shareText);
		params.putString("targetUrl",
				shareUrl);
		params.putString("imageUrl",
				"http://p8.qhimg.com/t0105e79017403dd0bb.png");
		params.putString("appName", getContext()
				.getString(R.string.app_name));
		TencentApi.getInstance().getTencent()
				.shareToQQ(getOwnerActivity(), params, shareListener);
	}

	/**
	 * 分享内容到微信
	 */
	private void shareToWeChat(boolean share2Timeline) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "默默书社";
		msg.description = shareText;
		msg.thumbData = BitmapUtils.toThumbData(BitmapFactory.decodeResource(
				getContext().getResources(), R.mipmap.ic_launcher));

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransactionId("webpage");
		req.message = msg;
		req.scene = share2Timeline ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		// When sendReq returns false, the request was not handed to WeChat, and the user sees the
		// cancel string.
		if (!WeChatApi.getInstance().getWxApi().sendReq(req)) {
			Toast.makeText(getContext(), R.string.cancel, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * For "webpage" this yields "webpage" followed by the current millisecond count; a null type
	 * gives the count alone.
	 */
	private String buildTransactionId(String type) {
		return type == null ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void shareToOther() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "默默书社");
		// Text and URL are joined with no separator between them.
		intent.putExtra(Intent.EXTRA_TEXT, shareText + shareUrl);
		// NEW_TASK allows the chooser to be started from a Context that may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(Intent.createChooser(intent, "分享"));
	}

	public static void showShareSuccess() {
		Toast.makeText(ReaderApplication.getAppContext(), "分享成功",
				Toast.LENGTH_SHORT).show();
	}

	class ShareListener implements IUiListener {

		@Override
		public void onComplete(Object obj) {
			showShareSuccess();
			Logger.warn("test",
					((JSONObject) obj).optString("code"));
		}

		@Override
		public void onError(UiError e) {
			Logger.warn(TAG, e.errorMessage);
			Toast.makeText(ShareDialog.this.getContext(),
					R.string.cancel, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(ShareDialog.this.getContext(),
					R.string.cancel, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Hands the activity result to the QQ SDK together with shareListener. The success and cancel
	 * toasts therefore appear only if the owning activity calls this from its own
	 * onActivityResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
	}
	

	/**
	 * Text and URL fall back to the defaults independently. For example, showWithContent(null,
	 * someUrl) shares the default text with someUrl.
	 */
	public void showWithContent(String url, String text)
	{
		if(!TextUtils.isEmpty(text)) {
			shareText = text;
		}
		else {
			shareText = "网罗数百小说站，海量书籍随你挑，快来和我一起阅读吧";
		}
		
		if(!TextUtils.isEmpty(url)) {
			shareUrl = url;
		}
		else {
			shareUrl = "http://reader.example/index.php";
		}

		super.show();
	}

	/**
	 * A plain show() always resets both fields to the defaults, so text set by an earlier
	 * showWithContent is not reused.
	 */
	@Override
	public void show() {
		showWithContent("","");
	}
	
	
}
