/*
 * Shows the installed app version and a colored marker for the current server, and offers an
 * upgrade dialog. onCreate inflates the layout, then findView binds views, setView fills them and
 * clickView attaches listeners. This order matters because each step uses fields set by the one
 * before. Tapping the version row checks a stored flag to choose between the upgrade dialog and a
 * toast. The dialog's confirm button opens the stored download address with a view intent.
 */
package com.welmelor.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Util;
import com.welmelor.nv.R;
import com.welmelor.nv.VersionItem;

/**
 * 关于界面
 */
public class AboutUs extends BasicActivity implements View.OnClickListener {

	private RelativeLayout welcomeLayout, bindLayout, messageLayout, versionLayout, shakeLayout;

	private TextView tvVersionText, tvServerText;

	private ImageButton btn_back;

	/**
	 * Built in setView from the installed package's version name.
	 */
	private VersionItem thisVersion;

	public static final int MSG_VERSION = 1;
	
	private final static String TAG = "AboutUs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		findView();
		setView();
		clickView();
	}

	@Override
	public void clickView() {
		btn_back.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same slide-right animation as the back button, so both ways of leaving look
		// alike.
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void findView() {
		btn_back = (ImageButton) findViewById(R.id.about_back);
		versionLayout = (RelativeLayout) findViewById(R.id.versionLayout);
		tvVersionText = (TextView) findViewById(R.id.versionText);
		tvServerText = (TextView) findViewById(R.id.serverText);
	}

	@Override
	public void setView() {
		try {
			// If the package is not found, the catch skips everything below, leaving the version
			// text, thisVersion and the server marker unset.
			PackageInfo pinfo = getPackageManager().getPackageInfo("com.welmelor.v3",
					PackageManager.GET_CONFIGURATIONS);
			tvVersionText.setText(pinfo.versionName);
			thisVersion = new VersionItem(pinfo.versionName);
			String serverName = new Kktv4Util().getCurrentServer();
			// The text here is fixed; the color set next is what tells servers apart.
			tvServerText.setText("██");
			tvServerText.setTextColor(getServerLogo(serverName));
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * 根据服务器获得服务器对应的颜色
	 */
	public int getServerLogo(String serverName) {
		// serverName must be non-null, since equals is called on it. Unknown names keep
		// TRANSPARENT, hiding the marker. Both "bsd184" and "bsd234" map to RED.
		int serverColor = Color.TRANSPARENT;
		if (serverName.equals("bsd164")) {
			serverColor = Color.GREEN;
		} else if (serverName.equals("bsd184") || "bsd234".equals(serverName)) {
			serverColor = Color.RED;
		} else if (serverName.equals("bsd104")) {
			serverColor = Color.YELLOW;
		}
		return serverColor;
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields bound in findView.
		if (v == versionLayout) {
			// The stored "versionFlag" picks the path. When it is true the dialog is shown;
			// otherwise a toast appends the stored "versionName" to the localized message.
			if (readBooleanPhones("versionFlag")) {
				upgradeDialog().show();
			} else {
				Toast.makeText(AboutUs.this, getResources().getString(R.string.more_about_toast) + readPhones("versionName"),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == btn_back) {
			this.finish();
			// Called after finish so the closing activity slides out to the right.
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	public AlertDialog upgradeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AboutUs.this);
		builder.setTitle(R.string.dialog_upgrade_title);

		LayoutInflater inflater = LayoutInflater.from(AboutUs.this);
		View view = inflater.inflate(R.layout.upgrade_dialog, null);

		TextView upgradeTitle = (TextView) view.findViewById(R.id.upgrade_dialog_title);
		TextView upgradeVersion = (TextView) view.findViewById(R.id.upgrade_dialog_version);
		TextView upgradeContent = (TextView) view.findViewById(R.id.upgrade_dialog_content);
		upgradeTitle.setText(R.string.dialog_upgrade_msg);
		upgradeVersion.setText(readPhones("newVersion"));
		// Puts each comma-separated note on its own dot-prefixed line. For example, notes "a,b"
		// with time t give ".a\n.b\n" followed by the updated label and t.
		upgradeContent.setText("." + readPhones("versionnotes").replaceAll(",", "\n.") + "\n" + getString(R.string.updated)
				+ readPhones("versiontime"));

		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_upgrade_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Parsing or starting the activity can fail, for example with
				// ActivityNotFoundException when no app handles the URI; the error is printed
				// instead of crashing the click.
				try {
					String strurl = readPhones("versionfile");
					Uri uri = Uri.parse(strurl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		// Returns the dialog without showing it; onClick calls show.
		return builder.create();
	}
	
}
