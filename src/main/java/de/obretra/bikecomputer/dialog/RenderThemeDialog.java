/*
 * Shows a non-cancelable list of render-theme style titles and reports the chosen layer's ID and
 * title to a StyleSelectListener. The constructor shows the dialog at once. Titles are read from
 * each layer in the default locale's language and stay index-aligned with the layers list, so a
 * tapped position maps back to its layer.
 */
package de.obretra.bikecomputer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import de.obretra.bikecomputer.R;

import java.util.ArrayList;
import java.util.Locale;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;

 public class RenderThemeDialog extends GlobalDialogFactory {

	 
	public StyleSelectListener listener;

	public RenderThemeDialog(final Activity activity, final DialogTypes currentType, final ArrayList<XmlRenderThemeStyleLayer> layers, final StyleSelectListener listener) {
		super(activity,currentType);

		GlobalDialogFactory.mCurrentType = currentType;

		this.listener = listener;
		
		showStyleDialog(layers);
	}

	public final void showStyleDialog(final ArrayList<XmlRenderThemeStyleLayer> layers) {

		final String[] titles = getStyleTitles(activity,layers);

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher_round);
		builder.setTitle(R.string.themes_select_style);

		builder.setItems(titles, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int position) {

				if(listener != null){
					// The tapped position picks both the layer ID and its title from the two
					// aligned sequences.
					listener.onStyleSelected(layers.get(position).getId(), titles[position]);
				}

				dialog.dismiss();
			}
		});

		// When another dialog is already showing, this one is built but not shown, and
		// mCurrentDialog keeps the existing dialog.
		if (!isDialogShowing()) {
			mCurrentDialog = builder.create();
			mCurrentDialog.setCancelable(false);
			mCurrentDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog.show();
		}
	}

	public final String[] getStyleTitles(final Activity activity, final ArrayList<XmlRenderThemeStyleLayer> styles) {

		final String[] styleTitles = new String[styles.size()];

		String language = Locale.getDefault().getLanguage();

		for (int i = 0; i < styles.size(); i++) {
			// The i-th title belongs to the i-th layer, which is the alignment onClick relies on.
			styleTitles[i] = styles.get(i).getTitle(language);
		}
		return styleTitles;
	}

	public interface StyleSelectListener{

		/**
		 * selectedStyleTag receives the localized title shown in the list, not an identifier.
		 */
		public void onStyleSelected(final String selectedStyleID, final String selectedStyleTag);
	}
}
