/*
 * Lists the app's versions in a RecyclerView, one card per entry of Constants.versions, in that
 * order. Tapping a card builds a string resource name from the version and loads that changelog
 * text. It then shows the text in a dialog with clickable links. The text is rendered as HTML only
 * when it contains an anchor or a line-break tag.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

public class Activity_VersionsList extends AppCompatActivity {
	private static final String Tag = "MD_Versions_List";
	private Toolbar toolbar;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);
	}
	
	@Override
	public void onCreate(Bundle aSavedState) {
		super.onCreate(aSavedState);
		Commons.initLocale(this);
		setContentView(R.layout.update_po_activity_layout);
		RelativeLayout v = findViewById(R.id.changes_list_root);
		Commons.EnableEgdeToEdgeforActivity(this, getWindow(), v);
		toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		// No fragment back stack here, so the arrow simply finishes.
		toolbar.setNavigationOnClickListener(view -> finish());
		
		// Copies the versions in order into a new list, which the adapter then reads by position.
		ArrayList<String> lists = new ArrayList<String>();
		for(String version : Constants.versions){
			lists.add(version);
		}
		
		RecyclerView recyclerView = findViewById(R.id.po_recycler);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		UpdatesAdapter mAdapter = new UpdatesAdapter(lists);
		recyclerView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		toolbar.setTitle(getString(R.string.pref_item_changes_list));
		
	}
	
	public class UpdatesAdapter extends RecyclerView.Adapter<UpdatesAdapter.UpdateViewHolder> {
		private ArrayList<String> updatesList;
		
		public UpdatesAdapter(ArrayList<String> listdata) {
			this.updatesList = listdata;
		}
		
		@Override
		public UpdateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
			// attachToRoot is false because the RecyclerView attaches the item view itself.
			View listItem = layoutInflater.inflate(R.layout.po_version_item, parent, false);
			return new UpdateViewHolder(listItem);
		}
		
		@Override
		public void onBindViewHolder(final UpdateViewHolder holder, final int position) {
			if (holder.title != null) {
				// The label is the localized version caption, a space, and the version string.
				holder.title.setText(getString(R.string.version_cap) + " " + updatesList.get(position));
				holder.title.setTextColor(getResources().getColor(R.color.color_text));
			}
			// The null checks guard against an item layout that lacks the title or the card view.
			if(holder.cv != null) {
				holder.cv.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));
				holder.cv.setOnClickListener( view -> {
					// The position is captured at bind time. Nothing shown ever changes the list
					// after creation, so it still points at the same version when the card is
					// tapped.
					String versionName = updatesList.get(position);
					// Dots are not allowed in resource names. For example, "3.1.2" becomes
					// "3_1_2", and the text is looked up under "ver_3_1_2".
					String version = versionName.replace(".", "_");
					String changelog = CustomTools.get_string(Activity_VersionsList.this, "ver_" + version);
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_VersionsList.this)
							.setTitle(getString(R.string.version_cap) + " " + versionName)
							.setIcon(R.drawable.general_info)
							.setPositiveButton(R.string.close, null);
					// Only an anchor or a line-break tag triggers HTML parsing. Text with just
					// other tags, such as only "<b>", is shown literally.
					if(changelog.contains("<a href") || changelog.contains("<br>")) {
						builder.setMessage(Html.fromHtml(changelog));
					} else {
						builder.setMessage(changelog);
					}
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					// The message view exists only after show(), so the link handling is attached
					// afterwards. Without LinkMovementMethod, rendered anchors would not respond
					// to taps.
					TextView textView = alertDialog.findViewById(android.R.id.message);
					if (textView != null) {
						textView.setMovementMethod(LinkMovementMethod.getInstance());
					}
				});
			}
		}
		
		@Override
		public int getItemCount() {
			return updatesList.size();
		}
		
		/**
		 * Caches the title and card views once per inflated item so binding does not search the
		 * view tree again.
		 */
		private class UpdateViewHolder extends RecyclerView.ViewHolder {
			private TextView title;
			private MaterialCardView cv;
			
			public UpdateViewHolder(View itemView) {
				super(itemView);
				title = itemView.findViewById(R.id.title);
				cv = itemView.findViewById(R.id.po_card);
			}
		}
	}
}
