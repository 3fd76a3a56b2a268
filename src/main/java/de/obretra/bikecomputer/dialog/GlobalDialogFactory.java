package de.obretra.bikecomputer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.ChoiceScreen;
import de.obretra.bikecomputer.activities.MapSelectionActivity;
import de.obretra.bikecomputer.activities.RoadActivity;
import de.obretra.bikecomputer.activities.SessionTableActivity;
import de.obretra.bikecomputer.activities.Tracking;
import de.obretra.bikecomputer.activities.prefs.RennMTBPrefs;
import de.obretra.bikecomputer.activities.prefs.SettingsListActivity;
import de.obretra.bikecomputer.data.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.export.SessionDatabase;
import app.route.RideSession;
import v1.CloseListener;
import v1.ConfirmListener;
import v1.OverwriteConfirmListener;
import v1.ChoiceCallback;
import v1.ConfirmCallback;
import v1.UnitSubmitListener;
import v1.TitleInputListener;

/**
 * Builds and shows every app-wide AlertDialog. Each constructor records its type in the static
 * mCurrentType and shows a dialog immediately, so creating an instance has the side effect of
 * displaying it.
 */
public class GlobalDialogFactory {

	/**
	 * a class for general dialog creation
	 */
	public static final String tag = "GlobalDialogFactory";

	/**
	 * A single static reference is shared by every factory instance and every activity. Each new
	 * dialog replaces it, so only the latest one can be dismissed or checked through the static
	 * methods.
	 */
	public static AlertDialog mCurrentDialog;

	public Activity activity;

	public OverwriteConfirmListener callback;

	// listener which the calling screen can use to be closed
	public CloseListener closeListener;

	// the type of the current dialog, saved to restore it
	public static DialogTypes mCurrentType;

	/**
	 * Constants are persisted by ordinal in dismissIfType and read back in restoreSavedDialog, so
	 * new constants belong at the end.
	 */
	public enum DialogTypes {
		MAP_NOT_SHOWABLE, MISSING_MAPFILE, INVALID_MAPFILE, SHOW_PERCENT, GET_PRO, SHOW_HELP, UPLOAD_WELCOME, ADD_BIKE, ROUTE_SAVEDIALOG, 
		USE_URI, ROUTE_WELCOME, ROUTE_GOONLINE, ROUTE_EXPLAIN_MANUAL_ADD, ROUTE_EXPLAIN_DELETE, ROUTE_ROUTING_OPTIONS, ROUTE_SEARCH_EXPLAIN,
		SHOW_EULA, CHOICE_WELCOME, CHOICE_UPDATE, RATE_IT, BIKE_WELCOME, BIKE_STOP_SESSION, EDIT_TWEET, AUDIO_FEEDBACK_NEEDS_PRO, ROUTING_NEEDS_PRO, 
		FONTSIZE_NEEDS_PRO, MAPFILE_SELECTION_HELP, ROUTE_HELP, BIKE_HELP, ASK_TO_OVERWRITE_DB, SYNC_NEEDS_PRO, CONFIRM_DELETE, GENERIC_DIALOG, 
		SHOW_COOKIE_CONSENT, SHOW_EDIT_TITLE, RENN_UPLOAD, TWITTER_LOGOUT, GPS_INTERRUPTED, FILE_SELECTION, THEME_STYLE_SELECTION, GENERIC_DIALOG_CHOICE,
		ITEM_SELECTION
	};

	/**
	 * 
	 * @param activity
	 *            the Activity the Dialog is attached to,
	 * @param st
	 *            Dialogtype to restore
	 */
	public GlobalDialogFactory(Activity activity, DialogTypes st) {
		// Used for restoring: the type alone selects the dialog in showDialog, which gets no
		// callback.
		this.activity = activity;
		mCurrentType = st;
		showDialog(null);
	}

	/**
	 * constructor to show passed in dialog
	 * 
	 * @param activity
	 *            the Activity the Dialog is attached to
	 * @param st
	 *            DialogType to show
	 * @param callback
	 *            optional callback for dialogs reporting a choice, e.g. the
	 *            EULA
	 */
	public GlobalDialogFactory(Activity activity, DialogTypes st, ConfirmCallback callback) {
		this.activity = activity;
		// Only SHOW_EULA passes the callback on; every other type ignores it.
		mCurrentType = st;
		showDialog(callback);
	}

	/**
	 * constructor to show a generic dialog with title App.name.
	 * 
	 * @param a
	 *            the activity to use as parent view
	 * @param showType
	 *            the dialog type to use
	 * @param message
	 *            the message to display
	 */
	public GlobalDialogFactory(Activity a, final DialogTypes showType, final String message) {

		// Title defaults to the app name and the cancel label to null, so no cancel button is
		// shown and the dialog is cancelable.
		this(a, showType, a.getString(R.string.app_name), message, null, true, null);
	}

	/**
	 * constructor to show a generic dialog with title, cancel and an OK button.
	 * 
	 * @param a
	 *            the activity to use as parent view
	 * @param showType
	 *            the dialog type to use
	 * @param title
	 *            the title of the dialog
	 * @param message
	 *            the message to display
	 * @param cancelMessage
	 *            the string to display on the cancel button
	 * @param cancelable
	 *            whether the dialog is cancelable
	 * @param callback
	 *            the callback to use for dialog builder listeners
	 * 
	 */
	public GlobalDialogFactory(Activity a, final DialogTypes showType, final String title, final String message, final String cancelMessage,
			final boolean cancelable, final ConfirmCallback callback) {
		// Always requests a cancel button. It only appears if cancelMessage is non-null.
		this(a, showType, title, message, a.getString(R.string.dialog_ok), true, cancelMessage, cancelable, null, callback);
	}

	/**
	 * constructor to show a generic dialog with title, ok button and a cancel
	 * button.
	 * 
	 * @param a
	 *            the activity to use as parent view
	 * @param showType
	 *            the dialog type to use
	 * @param title
	 *            the title of the dialog
	 * @param message
	 *            the message to display
	 * @param showCancel
	 *            whether to show an option
	 * @param cancelMessage
	 *            the string to use on the cancel button
	 * @param callback
	 *            the callback to use for dialog builder listeners
	 */
	public GlobalDialogFactory(Activity a, final DialogTypes showType, final String title, final String message, final boolean showCancel,
			final String cancelMessage, final ConfirmCallback callback) {
		// Dialogs from this constructor can't be dismissed with back; only the buttons close them.
		this(a, showType, title, message, a.getString(R.string.dialog_ok), showCancel, cancelMessage, false, null, callback);
	}

	/**
	 * constructor for the most flexible variant of a general confirmation
	 * dialog.
	 * 
	 * @param a
	 *            the activity to use as parent view
	 * @param showType
	 *            the dialog type to use
	 * @param title
	 *            the title of the dialog
	 * @param message
	 *            the message to display
	 * @param positiveButtonString
	 *            the string to use on the positive button
	 * @param showCancel
	 *            whether to show an option
	 * @param cancelMessage
	 *            the string to use on the cancel button
	 * @param callback
	 *            the callback to use for dialog builder listeners
	 */
	public GlobalDialogFactory(Activity a, final DialogTypes showType, final String title, final String message, final String positiveButtonString,
			final boolean showCancel, final String cancelMessage, final ConfirmCallback callback) {
		// Same as the fuller variant, but never cancelable and without a custom view.
		this(a, showType, title, message, positiveButtonString, showCancel, cancelMessage, false, null, callback);
	}

	/**
	 * constructor for the most flexible variant of a general confirmation
	 * dialog.
	 *
	 * @param a
	 *            the activity to use as parent view
	 * @param showType
	 *            the dialog type to use
	 * @param title
	 *            the title of the dialog
	 * @param message
	 *            the message to display
	 * @param positiveButtonString
	 *            the string to use on the positive button
	 * @param showCancel
	 *            whether to show an option
	 * @param cancelMessage
	 *            the string to use on the cancel button
	 * @param callback
	 *            the callback to use for dialog builder listeners
	 * @param customView
	 *            A custom view inserted as message
	 */
	public GlobalDialogFactory(Activity a, final DialogTypes showType, final String title, final String message, final String positiveButtonString,
			final boolean showCancel, final String cancelMessage, final boolean cancelable, final View customView, final ConfirmCallback callback) {
		this.activity = a;
		mCurrentType = showType;
		showGenericDialog(title, message, positiveButtonString, cancelMessage, cancelable, showCancel, customView, callback);
	}

	/**
	 * Constructor that shows a dialog without positive and negative button to
	 * choose one method from a list of elements The callback needs to use the
	 * supplied onClick listener to chooose an element from the list
	 * 
	 * @param a
	 *            the activity to use as parent view
	 * @param st
	 *            the dialog type to use
	 * @param title
	 *            the title of the dialog
	 * @param elements
	 *            an array of elements to display in a list
	 * @param choiceCallback
	 *            the callback to use to delivery the list choices
	 */
	public GlobalDialogFactory(final Activity a, final DialogTypes st, final String title, final CharSequence[] elements,
			final ChoiceCallback choiceCallback) {

		this.activity = a;

		mCurrentType = st;

		showItemChoice(title, elements, choiceCallback);

	}

	/**
	 * a constructor to create a single choice dialog from and array of Strings
	 * 
	 * @param a
	 *            the activity to use as a context
	 * @param st
	 *            the dialog type to use
	 * @param title
	 *            the title of the dialog
	 * @param options
	 *            the array of Strings to use for generating RadioButton options
	 * @param initialOption
	 *            the selected option upon dialog creation
	 * @param listener
	 *            the listener for button callback
	 */
	public GlobalDialogFactory(final Activity a, final DialogTypes st, final String title, final CharSequence[] options, final int initialOption,
			final ChoiceCallback listener) {

		this.activity = a;
		mCurrentType = st;

		showSingleChoice(title, options, initialOption, listener);

	}

	/**
	 * generic constructor to show messages
	 * 
	 * @param a
	 *            the activity to use as a context
	 * @param st
	 *            the dialog type to use
	 * @param callback
	 *            the callback to be called on a button click
	 */
	public GlobalDialogFactory(final Activity a, final DialogTypes st, final String message, final ConfirmCallback callback) {

		this.activity = a;
		mCurrentType = st;

		// Unlike the guarded builders, this one shows even when another tracked dialog is visible,
		// and replaces the static reference.
		AlertDialog mDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(a);

		builder.setMessage(message).setIcon(R.drawable.ic_launcher_round).setTitle(R.string.app_name)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (callback != null) {
							callback.onConfirm();
						}
						dialog.dismiss();
					}
				});
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog = mDialog;
		mCurrentDialog.show();
	}

	/**
	 * generic constructor to show messages
	 * 
	 * @param a
	 *            the activity to use as a context
	 * @param cfl
	 *            the callback to be called on a button click
	 */
	public GlobalDialogFactory(final Activity a, final DialogTypes givenType, final int msgID, final ConfirmListener cfl) {

		this.activity = a;
		mCurrentType = givenType;

		AlertDialog mDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(a);

		builder.setMessage(msgID).setIcon(R.drawable.ic_launcher_round).setTitle(R.string.app_name)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// cfl is called without a null check, so callers must pass a listener.
						// "No" only closes the dialog.
						cfl.onConfirm();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog = mDialog;
		mCurrentDialog.show();
	}

	public GlobalDialogFactory(final Activity a, final RideSession rs, final HashMap<String, Integer> bikes, final UnitSubmitListener listener) {

		this.activity = a;
		mCurrentType = DialogTypes.RENN_UPLOAD;

		showRennUpload(rs, bikes, listener);

	}

	/**
	 * shows the dialog with given title to edit
	 * 
	 * @param title
	 *            the title to show for editing
	 * @param allowNull
	 *            true if a empty title is OK
	 */
	public GlobalDialogFactory(final Activity a, final String title, final String message, final boolean allowNull, final TitleInputListener cfl) {

		this.activity = a;
		mCurrentType = DialogTypes.SHOW_EDIT_TITLE;

		showEditTitle(title, message, allowNull, cfl);
	}

	public final void showEditTitle(final String title, final String message, final boolean allowNull, final TitleInputListener cfl) {

		AlertDialog mDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		final View enterTitleView = inflater.inflate(R.layout.enter_title_view, null);

		final EditText et = (EditText) enterTitleView.findViewById(R.id.title_field);

		// A null or empty title leaves the field to its layout hint.
		if (title != null && !title.equals("")) {
			et.setText(title);
		}

		builder.setIcon(R.drawable.ic_launcher_round).setView(enterTitleView).setTitle(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						if (cfl != null) {
							if (et != null && et.getText() != null) {
								cfl.onTitleEntered(et.getText().toString());
							} else {
								if (allowNull) {
									cfl.onTitleEntered(null);
								} else {
									Toast.makeText(activity, activity.getString(R.string.quick_action_enter_title), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});

		// The extra negative button exists only on the settings screen. It closes that screen
		// through closeListener when one is set.
		if (activity instanceof SettingsListActivity) {
			builder.setNegativeButton(activity.getString(R.string.link_api), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					if (closeListener != null) {
						closeListener.close();
					}
				}
			});
		}

		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog = mDialog;
		mCurrentDialog.show();
	}

	/**
	 * shows a dialog with a list of option buttons and informs the callback
	 * 
	 * @param title
	 *            the title of the dialog
	 * @param elements
	 *            array of elements for choice
	 * @param choiceCallback
	 *            the callack where the index of the chosen element is called
	 */
	public final void showItemChoice(String title, CharSequence[] elements, final ChoiceCallback choiceCallback) {

		AlertDialog mDialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setIcon(R.drawable.ic_launcher_round);

		builder.setTitle(title);

		builder.setItems(elements, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				if (choiceCallback != null) {
					choiceCallback.onChoice(which);
				}

			}
		});

		// If another tracked dialog is showing, this one is never created. The choice callback is
		// then never called.
		if (!isDialogShowing()) {
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();
		}
	}

	/**
	 * shows a dialog with a set of radio buttons to choose from
	 * 
	 * @param title
	 *            the title of the dialog
	 * @param elements
	 *            the array of elements to be chosen from
	 * @param initialChoice
	 *            the element (index of the elements list) to be preselectd
	 * @param choiceCallback
	 *            the callback to notify upon choice via callback.onChoice(index)
	 */
	public final void showSingleChoice(final String title, CharSequence[] elements, int initialChoice, final ChoiceCallback choiceCallback) {

		AlertDialog mDialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setIcon(R.drawable.ic_launcher_round);

		builder.setTitle(title);

		builder.setSingleChoiceItems(elements, initialChoice, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				if (choiceCallback != null) {
					choiceCallback.onChoice(which);
				}

			}
		});

		if (!isDialogShowing()) {
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();
		}
	}

	/**
	 * generic dialog creation method
	 * 
	 * @param title
	 *            the title of the dialog
	 * @param message
	 *            the mesage to display
	 * @param positiveButtonString
	 *            the string to be used on the positive button
	 * @param cancelMessage
	 *            the string to be used for cancelation button
	 * @param cancelable
	 *            whether the dialog is cancelable
	 * @param showCancel
	 *            true if the cancel button should be shown
	 * @param cc
	 *            the callback to use for positive or negative button callbacks
	 */
	public final void showGenericDialog(String title, String message, String positiveButtonString, String cancelMessage, boolean cancelable,
			boolean showCancel, final View customView, final ConfirmCallback cc) {

		AlertDialog mDialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setIcon(R.drawable.ic_launcher_round).setTitle(title).setCancelable(cancelable)
				.setPositiveButton(positiveButtonString, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						// Clearing the static reference on either button lets the next guarded
						// dialog be shown.
						mCurrentDialog = null;
						if (cc != null) {
							cc.onConfirm();
						}
					}
				});

		// Without a custom view the message is placed in the inflated font_textview. With one, the
		// message goes through setMessage and the custom view is added below it.
		if (customView == null) {
			// inflate and insert custom view
			LayoutInflater inflater = LayoutInflater.from(activity);
			View dialogLayout = inflater.inflate(R.layout.font_textview, null);
			TextView textView = (TextView) dialogLayout;
			textView.setText(message);
			builder.setView(dialogLayout);
		} else {
			builder.setMessage(message);
			builder.setView(customView);
		}
		// A cancel button appears only when it is requested and a label is given. The
		// three-argument constructor passes a null label, so it shows OK alone.
		if (showCancel && cancelMessage != null) {
			builder.setNegativeButton(cancelMessage, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
					mCurrentDialog = null;
					if (cc != null) {
						cc.onCancel();
					}
				}
			});
		}

		if (!isDialogShowing()) {
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			// Any exception from show() is only logged. The reference is already set, but the
			// dialog is not on screen.
			try {
				mCurrentDialog.show();
			} catch (Exception e) {
				Log.e(tag, "error showing generic dialog", e);
			}
		}
	}

	public final void showDialog(ConfirmCallback cfc) {

		// Types without a case, such as the generic, choice and title types, show nothing here. A
		// saved ordinal of one of them restores silently to no dialog.
		switch (mCurrentType) {
		case MISSING_MAPFILE:
			showMissingFile();
			break;
		case MAP_NOT_SHOWABLE:
			showMissingMap();
			break;
		case INVALID_MAPFILE:
			showNewMaps();
			break;
		case SHOW_PERCENT:
			showPercentagePicker();
			break;
		case GET_PRO:
			showProDialog(R.string.get_pro, R.string.rotating_map_needs_pro);
			break;
		case FONTSIZE_NEEDS_PRO:
			showProDialog(R.string.get_pro, R.string.maps_40_scaling_needs_pro);
			break;
		case SHOW_HELP:
			showHelpSummary();
			break;
		case UPLOAD_WELCOME:
			showUploadWelcome();
			break;
		case GPS_INTERRUPTED:
			showGpsInterrupted();
			break;
		case ADD_BIKE:
			showAddBike();
			break;
		case USE_URI:
			showProDialog(R.string.prefs_mapfile_title, R.string.uri_get_pro);
			break;
		case ROUTE_SAVEDIALOG:
			showProDialog(R.string.routing_title, R.string.routing_get_pro);
			break;
		case ROUTE_WELCOME:
			showRoutingWelcome();
			break;
		case ROUTE_EXPLAIN_MANUAL_ADD:
			showManualRoutingExplain();
			break;
		case ROUTE_SEARCH_EXPLAIN:
			showProDialog(R.string.search_hint, R.string.search_needs_pro);
			break;
		case ROUTE_EXPLAIN_DELETE:
			showExplainDelete();
			break;
		case ROUTE_GOONLINE:
			showGoOnline();
			break;
		case ROUTE_ROUTING_OPTIONS:
			showRoutingOptions();
			break;
		case BIKE_WELCOME:
			showBikeWelcome();
			break;
		case BIKE_STOP_SESSION:
			showStopSession();
			break;
		case SHOW_EULA:
			showEula(cfc);
			break;
		case CHOICE_UPDATE:
			showChoiceUpdate();
			break;
		case CHOICE_WELCOME:
			showChoiceWelcome();
			break;
		case RATE_IT:
			showRateDialog();
			break;
		case EDIT_TWEET:
			showEditTweet();
			break;
		case AUDIO_FEEDBACK_NEEDS_PRO:
			showProDialog(R.string.audio_title, R.string.audio_needs_pro);
			break;
		case ROUTING_NEEDS_PRO:
			showProDialog(R.string.app_name, R.string.routing_needs_pro);
			break;
		case MAPFILE_SELECTION_HELP:
			showMapFileExplain();
			break;
		case ROUTE_HELP:
			showHelp();
			break;
		// BIKE_HELP and ROUTE_HELP share one builder; the hosting activity decides the text.
		case BIKE_HELP:
			showHelp();
			break;
		case ASK_TO_OVERWRITE_DB:
			showOverwriteDbConfirm();
			break;
		case SYNC_NEEDS_PRO:
			showProDialog(R.string.sync_title, R.string.sync_needs_pro);
			break;
		default:
			break;

		}
	}

	public final void showOverwriteDbConfirm() {

		AlertDialog mDialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setIcon(R.drawable.ic_launcher_round);
		builder.setTitle(activity.getString(R.string.app_name));
		builder.setMessage(activity.getString(R.string.ask_overwrite_db));

		builder.setNegativeButton(activity.getString(R.string.dialog_session_upload_deny), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		builder.setPositiveButton(activity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No null check here: the public callback field must be set before OK is pressed
				// in the overwrite confirmation.
				callback.onConfirm();
				dialog.dismiss();
			}
		});

		if (!isDialogShowing()) {
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();
		}
	}

	/**
	 * notifies the user that there is a problem with GPS, either it was
	 * disconnected or not acquired
	 */
	public final void showGpsInterrupted() {

		// Shown only on the tracking screen. Elsewhere the call does nothing.
		if (activity instanceof Tracking) {

			AlertDialog mDialog = null;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View alertView = inflater.inflate(R.layout.alert_upload, null);
			TextView textView = (TextView) alertView.findViewById(R.id.alert_textview);
			textView.setText(activity.getString(R.string.dialog_gps_interrupted));

			builder.setIcon(R.drawable.ic_launcher_round).setView(alertView).setTitle(R.string.app_name)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.alert_upload_check);

							boolean dontShowAgain = dontShow.isChecked();

							// The preference is written only when the box is checked. Leaving it
							// unchecked does not reset an earlier choice.
							if (dontShowAgain) {
								SharedPreferences uploadWelcomeShared = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
								uploadWelcomeShared.edit().putBoolean("de.example.bikecomputer.pro.DONT_SHOW_GPS_INTERRUPTED_DIALOG", true).apply();
							}

							dialog.dismiss();
						}
					}).setNegativeButton(activity.getResources().getString(R.string.routing_go_online_go), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							// Some devices have no activity for the power usage summary. Then the
							// dialog just closes after logging.
							try {
								activity.startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
							} catch (ActivityNotFoundException anf) {
								Log.e(tag, "no activity to show power usage", anf);
							}

							dialog.dismiss();

						}
					});

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		}

	}

	/**
	 * dialog to show the generic welcome message for choice screen
	 */
	public final void showChoiceWelcome() {

		if (activity instanceof ChoiceScreen) {

			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View alertView = inflater.inflate(R.layout.alert_choicescreen, null);

			CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.alert_check);
			// The shared layout has a check box, but this welcome dialog never reads it, so it is
			// removed.
			dontShow.setVisibility(View.GONE);

			builder.setIcon(R.drawable.ic_launcher_round).setView(alertView).setTitle(R.string.welcome_choice)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					}).setNegativeButton(activity.getResources().getString(R.string.get_maps), null);

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			// The negative button has no listener in the builder. A View listener is attached once
			// the dialog is shown, because getButton() only returns the button after show(). A
			// listener set this way replaces the default handling, so the dialog stays open while
			// map selection starts.
			mCurrentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					try {
						mCurrentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								final Intent map_selection = new Intent(activity, MapSelectionActivity.class);
								activity.startActivity(map_selection);
								activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
							}
						});
					} catch (NullPointerException npe) {
						Log.e(tag, "error onShowListener", npe);
					}
				}
			});
			mCurrentDialog.show();
		}
	}

	/**
	 * informs the user about a updated version and possible changes
	 */
	public final void showChoiceUpdate() {

		try {
			if (activity instanceof ChoiceScreen) {

				final SharedPreferences mChoiceShared = activity.getSharedPreferences("CHOICE_PREFS", 0);
				// 28 is the baseline when no version has been stored yet. Every build newer than
				// it counts as unseen, within the five-build limit of the loop.
				int compareTo = mChoiceShared.getInt("version", 28); // initial

				AlertDialog mDialog = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				int currentVersion;

				try {
					PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
					currentVersion = pInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(tag, "error checking version");
					currentVersion = -1;
				}

				// Without a version code nothing can be compared, so no dialog is shown and no
				// version is stored.
				if (currentVersion == -1) {
					return;
				}

				String pro = activity.getResources().getString(R.string.buy_pro);

				String changes = "";

				// show the changes of the last five builds at most
				int alertsToShow = 5;

				// Worked example: with currentVersion 40 and a stored version of 37, i runs 40,
				// 39, 38, so only the builds newer than the last acknowledged one are shown. With
				// the default of 28, i runs 40 down to 36, because the second bound stops at
				// currentVersion - alertsToShow = 35.
				for (int i = currentVersion; i > compareTo && i > currentVersion - alertsToShow; i--) {

					String s = activity.getPackageName();
					try {
						// If no "update_<i>" string exists, getIdentifier yields 0 and getString
						// throws NotFoundException. That build is then skipped with a warning, and
						// the remaining builds are still collected.
						int resourceId = activity.getResources().getIdentifier("update_" + i, "string", s);
						String change = activity.getResources().getString(resourceId);

						if (!change.equals("")) {
							changes += change;
							// add two lines to all but the last added string
							if (!(i - 1 <= compareTo || i - 1 <= currentVersion - alertsToShow)) {
								// A separator follows every collected text except the one for the
								// last i the loop will visit. For 40 down to 36, i - 1 = 35 ends
								// the loop, so the text for 36 gets no trailing blank lines.
								changes += "\n\n";
							}
						}

					} catch (Resources.NotFoundException e) {
						Log.w(tag, "no update string resource for " + activity.getResources().getIdentifier("update_" + i, "string", s));
					} catch (Exception e) {
						Log.e(tag, "error constructing choice update string", e);
					}
				}

				// When none of the checked builds has a non-empty text, no dialog is shown. The
				// stored version stays unchanged, so the same builds are checked again next time.
				if (changes.equals("")) {
					return;
				}

				final int newVersion = currentVersion;

				builder.setIcon(R.drawable.ic_launcher_round).setTitle(R.string.update_title).setMessage(pro + changes)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Only OK records the current version. Leaving through the pro
								// button stores nothing, so the update dialog appears again on the
								// next check.
								mChoiceShared.edit().putInt("version", newVersion).apply();
								dialog.dismiss();
							}
						}).setNegativeButton(activity.getResources().getString(R.string.get_pro), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								App.openMarketPro(activity);
								activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
							}
						});

				mDialog = builder.create();
				mDialog.setCanceledOnTouchOutside(false);
				mCurrentDialog = mDialog;
				mCurrentDialog.show();

			}

		} catch (Exception e) {
			Log.e(tag, "Error showing Choice_Update", e);
		}
	}

	/**
	 * asks the user to register their bikes for the upload service
	 */
	public final void showAddBike() {
		AlertDialog mDialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View bikeLayout = inflater.inflate(R.layout.bike_add_view, null);

		// Only these two screens can set up the bike view. Anywhere else nothing is shown.
		if (activity instanceof RennMTBPrefs) {
			((RennMTBPrefs) activity).setupBikeAddView(bikeLayout);
		} else if (activity instanceof SettingsListActivity) {
			((SettingsListActivity) activity).getRennHelper().setupBikeAddView(bikeLayout);
		} else {
			Log.w(tag, "unexpected context for addBike");
			return;
		}

		builder.setIcon(R.drawable.ic_launcher_round).setTitle(activity.getString(R.string.bike_registration)).setView(bikeLayout)
				.setPositiveButton(activity.getResources().getString(R.string.routing_save), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
						// Submission goes to whichever screen built the view above, matching the
						// same branch.
						if (activity instanceof RennMTBPrefs) {
							((RennMTBPrefs) activity).submitBikes();
						} else if (activity instanceof SettingsListActivity) {
							((SettingsListActivity) activity).getRennHelper().submitBikes();
						}
					}
				});

		// The negative button is offered only on the settings screen, where closeListener can
		// close it.
		if (activity instanceof SettingsListActivity) {
			builder.setNegativeButton(activity.getString(R.string.link_bikes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (closeListener != null) {
						closeListener.close();
					}
				}
			});
		}

		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog = mDialog;
		mCurrentDialog.show();

	}

	/**
	 * informs the user that a new maps database is available
	 */
	public final void showNewMaps() {

		try {
			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setIcon(R.drawable.ic_launcher_round).setTitle(R.string.dialog_new_maps_title).setMessage(R.string.dialog_new_maps_sum)
					.setPositiveButton(R.string.get_maps, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (activity != null) {
								Intent map_selection = new Intent(activity, MapSelectionActivity.class);
								map_selection.putExtra("param_missing_map", true);
								// The result returns to the hosting activity's onActivityResult
								// under this request code, so the codes here must match the ones
								// it checks.
								activity.startActivityForResult(map_selection, 4242);
								activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
							}
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.dialog_session_upload_deny, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							// Declining the new maps ends the calling activity, not just the
							// dialog.
							activity.finish();
						}
					});

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		} catch (Exception e) {
			Log.e(tag, "error", e);
		}
	}

	public final void showEditTweet() {

		if (activity instanceof SessionTableActivity) {

			AlertDialog mDialog = null;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setIcon(R.drawable.ic_launcher_round);

			LayoutInflater inflater = LayoutInflater.from(activity);
			View editTweetView = inflater.inflate(R.layout.edit_tweet, null);

			final EditText editField = (EditText) editTweetView.findViewById(R.id.edit_field);

			((SessionTableActivity) activity).fillTweetText(editField);

			builder.setView(editTweetView).setTitle(activity.getString(R.string.dialog_edit_tweet))
					.setPositiveButton(activity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							String tweet = editField.getText().toString();
							// append the account handle if the tweet is short enough
							if ((tweet.length() < 124)) {
								// Only texts shorter than 124 characters get the suffix. A
								// 123-character text is extended, while one of 124 or more is
								// posted unchanged.
								tweet += " @ExampleHandle";
							}

							((SessionTableActivity) activity).postTweet(tweet);

							dialog.dismiss();
						}
					}).setNegativeButton(activity.getString(R.string.dialog_missing_map_cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		}
	}

	/**
	 * shows the EULA
	 * 
	 * @param cfc
	 *            the callback that is called on accept / deny
	 */
	public final void showEula(final ConfirmCallback cfc) {
		if (activity instanceof ChoiceScreen) {
			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View eulaView = inflater.inflate(R.layout.eula, null);
			// setCancelable(false) blocks back. The user must accept or deny, so the callback
			// always gets one of the two answers.
			builder.setView(eulaView).setIcon(R.drawable.ic_launcher_round).setCancelable(false).setTitle(R.string.eula_header)
					.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							if (cfc != null) {
								cfc.onConfirm();
							}
						}
					}).setNegativeButton(R.string.eula_deny, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							if (cfc != null) {
								cfc.onCancel();
							}
						}
					});

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();
		}
	}

	/**
	 * displays a rate dialog referring to the store
	 */
	public final void showRateDialog() {

		if (activity instanceof ChoiceScreen) {

			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setMessage(R.string.rate_it).setIcon(R.drawable.ic_launcher_round).setTitle(R.string.rate)
					.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("has_rated", true).apply();
							App.openMarketFree(activity);
						}
					}).setNeutralButton(R.string.rate_remind_me, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// "Remind me" leaves "has_rated" unset. Both other buttons set it.
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Declining is stored the same way as rating.
							PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("has_rated", true).apply();
							dialog.dismiss();
						}
					});

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		}
	}

	/**
	 * dialog to show short Bike_Welcome
	 */
	public final void showBikeWelcome() {

		try {

			if (activity instanceof Tracking) {

				AlertDialog mDialog = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				LayoutInflater inflater = LayoutInflater.from(activity);
				final View alertView = inflater.inflate(R.layout.alert_bikeview, null);

				CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.alert_check);
				dontShow.setVisibility(View.GONE);

				builder.setIcon(R.drawable.ic_launcher_round).setView(alertView).setTitle(R.string.welcome_bike)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// set true in preferences
								SharedPreferences mBikeShared = activity.getSharedPreferences("BIKE_PREFS", 0);
								mBikeShared.edit().putBoolean("bike_welcome", true).apply();
								dialog.dismiss();
							}
						});

				mDialog = builder.create();
				mDialog.setCanceledOnTouchOutside(false);
				mCurrentDialog = mDialog;
				mCurrentDialog.show();

			}

		} catch (Exception e) {
			Log.e(tag, "Error showing Bike_Welcome", e);
		}
	}

	/**
	 * asks the user if he wants to stop the session or to continue
	 */
	public final void showStopSession() {
		try {
			if (activity instanceof Tracking) {
				AlertDialog mDialog = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				LayoutInflater inflater = LayoutInflater.from(activity);
				View stopSessionView = inflater.inflate(R.layout.font_textview, null);

				TextView rv = (TextView) stopSessionView;
				rv.setText(activity.getString(R.string.quit_session));

				builder.setIcon(R.drawable.ic_launcher_round).setTitle(R.string.app_name).setView(stopSessionView)
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								// The activity is checked again at click time before the cast,
								// matching the guard around the dialog.
								if (activity instanceof Tracking) {
									((Tracking) activity).showSessionStopped();
								}
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});
				mDialog = builder.create();
				mDialog.setCanceledOnTouchOutside(false);
				mCurrentDialog = mDialog;
				mCurrentDialog.show();

			}
		} catch (Exception e) {
			Log.e(tag, "Error showing stop session dialog", e);
		}

	}

	/**
	 * informs the user that a feature needs the pro version
	 */
	public final void showProDialog(int titleID, int msgID) {

		AlertDialog mDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		final View fontTextView = inflater.inflate(R.layout.font_textview, null);

		TextView tv = (TextView) fontTextView;
		tv.setText(msgID);

		builder.setIcon(R.drawable.ic_launcher_round).setTitle(activity.getResources().getString(titleID)).setView(fontTextView)
				.setPositiveButton(activity.getResources().getString(R.string.get_pro), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
						// open the store page of the pro version
						App.openMarketPro(activity);
					}
				}).setNegativeButton(activity.getResources().getString(R.string.dialog_session_upload_deny), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog = mDialog;
		mCurrentDialog.show();
	}

	/**
	 * shows the alert for a missing mapfile
	 */
	public final void showMissingFile() {
		try {

			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setIcon(R.drawable.ic_launcher_round).setTitle(activity.getResources().getText(R.string.dialog_missing_file_title))
					.setMessage(activity.getResources().getText(R.string.dialog_missing_file_sum))
					.setPositiveButton(activity.getResources().getText(R.string.dialog_missing_map_have_file), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final Intent map_selection = new Intent(activity, MapSelectionActivity.class);
							activity.startActivity(map_selection);
							activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
						}
					}).setNegativeButton(activity.getResources().getText(R.string.dialog_missing_map_change_style), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// show online choice
							final Intent online_selection = new Intent(activity, MapSelectionActivity.class);
							online_selection.putExtra("param_online_map_selection", true);
							// The online-selection result is delivered under this request code. It
							// differs from the new-maps code above, so the activity can tell the
							// two apart.
							activity.startActivityForResult(online_selection, 4142);
							activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
						}
					});
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		} catch (Exception e) {
			Log.e(tag, "error", e);
		}
	}

	/**
	 * intro dialog for preferring offline or online maps
	 */
	public final void showMissingMap() {
		try {
			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setIcon(R.drawable.ic_launcher_round).setTitle(activity.getBaseContext().getResources().getText(R.string.dialog_missing_map_title))
					.setMessage(activity.getBaseContext().getResources().getText(R.string.dialog_missing_map_sum))
					.setPositiveButton(activity.getBaseContext().getResources().getText(R.string.dialog_missing_map_choose),

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// show file selection
							final Intent map_selection = new Intent(activity, MapSelectionActivity.class);
							activity.startActivity(map_selection);
							activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
						}
					}).setNeutralButton(activity.getBaseContext().getResources().getText(R.string.voc_connect), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// show the settings
							Intent wifiIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
							// Opened for a result so the activity can react when the user returns
							// from the settings.
							activity.startActivityForResult(wifiIntent, 4243);
							activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

							Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getResources().getString(R.string.dialog_wait_connected),
									Toast.LENGTH_LONG).show();
						}
					}).setNegativeButton(activity.getBaseContext().getResources().getText(R.string.dialog_missing_map_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		} catch (Exception e) {
			Log.e(tag, "error", e);
		}

	}

	/**
	 * shows the dialog for setting a percentage how much of a map should be
	 * shown
	 */
	public final void showPercentagePicker() {

		final LayoutInflater li = LayoutInflater.from(activity);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		View promptsView = li.inflate(R.layout.select_percentage, null);

		// load value from preferences
		SharedPreferences percentShared = activity.getSharedPreferences("PERCENTAGE", 0);
		// 40 percent is used until the user has confirmed a value.
		int percentage = percentShared.getInt("percent", 40);

		final NumberPicker picker = (NumberPicker) promptsView.findViewById(R.id.picker);
		picker.setMinValue(10);
		picker.setMaxValue(100);
		picker.setValue(percentage);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher_round).setTitle(activity.getResources().getText(R.string.dialog_percentage_title))
				.setView(promptsView).setMessage(activity.getResources().getText(R.string.dialog_percentage_prefs_sum))
				.setPositiveButton(activity.getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						final int percent = picker.getValue();

						// The picker already limits values to 10..100. This check keeps anything
						// outside that range from being stored.
						if (percent >= 10 && percent <= 100) {
							// update preferences if necessary
							SharedPreferences percentShared = activity.getSharedPreferences("PERCENTAGE", 0);
							percentShared.edit().putInt("percent", percent).apply();

						}

						// notify the listener
						if (callback != null) {
							// callback is a public field read at click time. It has to be assigned
							// after construction, before the user presses OK, to be notified.
							callback.onConfirm();
						}
						dialog.dismiss();
					}
				});
		// create alert dialog
		AlertDialog mDialog = alertDialogBuilder.create();

		mDialog.setCanceledOnTouchOutside(false);

		mCurrentDialog = mDialog;

		mCurrentDialog.show();

	}

	/**
	 * shows a dialog that informs the use about the possibility of choosing a
	 * routing style prior to the manual adding of a route
	 */
	public final void showManualRoutingExplain() {

		if (activity instanceof RoadActivity) {

			AlertDialog mDialog = null;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View alertView = inflater.inflate(R.layout.alert_choicescreen, null);
			final CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.alert_check);
			TextView tv = (TextView) alertView.findViewById(R.id.alert_textview);
			tv.setText(R.string.routing_explain_manual_add);

			builder.setIcon(R.drawable.ic_launcher_round).setTitle(activity.getString(R.string.routing_title)).setView(alertView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							boolean dontShowAgain = dontShow.isChecked();
							// The check box state is stored either way. Unchecking it later writes
							// false again.
							PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("manual_welcome", dontShowAgain).apply();
							dialog.dismiss();

						}
					});

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		}

	}

	/**
	 * dialog for asking the user if online route calculation is wanted
	 */
	public final void showGoOnline() {
		if (activity instanceof RoadActivity) {

			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setIcon(R.drawable.ic_launcher_round).setTitle(activity.getResources().getText(R.string.routing_title))
					.setMessage(activity.getResources().getText(R.string.routing_go_online))
					.setPositiveButton(activity.getResources().getText(R.string.routing_go_online_go), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							// show network settings
							Intent wifiIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
							activity.startActivity(wifiIntent);
							activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

							Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getResources().getString(R.string.dialog_wait_connected),
									Toast.LENGTH_LONG).show();
						}
					}).setNegativeButton(activity.getBaseContext().getResources().getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		}
	}

	/**
	 * explains deleting the route and asks whether to delete it
	 */
	public final void showExplainDelete() {

		if (activity instanceof RoadActivity) {

			try {

				AlertDialog mDialog = null;

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				LayoutInflater inflater = LayoutInflater.from(activity);
				final View alertView = inflater.inflate(R.layout.alert_choicescreen, null);
				final CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.alert_check);

				TextView tv = (TextView) alertView.findViewById(R.id.alert_textview);
				tv.setText(R.string.routing_explain_delete);

				builder.setIcon(R.drawable.ic_launcher_round).setTitle(activity.getResources().getString(R.string.routing_title)).setView(alertView)
						.setPositiveButton(R.string.dialog_session_upload_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								boolean dontShowAgain = dontShow.isChecked();
								// Both buttons store the check box state, so the choice is kept
								// whether or not the route is deleted.
								PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("delete_explain", dontShowAgain).apply();
								dialog.dismiss();
								// do delete
								((RoadActivity) activity).clearRoute();

							}
						}).setNegativeButton(R.string.dialog_session_upload_deny, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								boolean dontShowAgain = dontShow.isChecked();
								PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("delete_explain", dontShowAgain).apply();
								dialog.dismiss();
							}
						});
				mDialog = builder.create();
				mDialog.setCanceledOnTouchOutside(false);
				mCurrentDialog = mDialog;
				mCurrentDialog.show();

			} catch (OutOfMemoryError ooe) {
				Log.w(tag, "try to catch ooe showing explain delete dialog");
			} catch (Exception e) {
				Log.e(tag, "exception showing explain delete", e);
			}

		}
	}

	/**
	 * shows the dialog for setting the routing options, i.e. vehicle, fastest
	 * or shortest route and routing type
	 */
	public final void showRoutingOptions() {

		if (activity instanceof RoadActivity) {

			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			LayoutInflater inflater = LayoutInflater.from(activity);
			final View routing_options = inflater.inflate(R.layout.routing_options, null);

			RadioGroup routingServers = (RadioGroup) routing_options.findViewById(R.id.radioGroup);
			((RadioButton) routingServers.getChildAt(0)).setChecked(true);

			final RadioGroup vehicle = (RadioGroup) routing_options.findViewById(R.id.transpGroup);
			final RadioGroup dir = (RadioGroup) routing_options.findViewById(R.id.fastest_shortest_Group);
			final RadioGroup routing = (RadioGroup) routing_options.findViewById(R.id.routing_type_Group);

			final SharedPreferences prefs = activity.getSharedPreferences("ROUTE_OPTIONS", 0);

			// Defaults when nothing is stored yet: transport 1, shortest (0) and normal routing
			// (0).
			int transDir = prefs.getInt("transp", 1);
			int fastShort = prefs.getInt("fast_short", 0);
			int routeType = prefs.getInt("route_type", 0);

			// preselect the stored options

			Vehicle selectedVehicle = Vehicle.values()[transDir];


			// Stored values other than 0 and 1 leave the group as the layout defines it.
			if (fastShort == 0) {
				dir.check(dir.findViewById(R.id.rb_shortest).getId());
			} else if (fastShort == 1) {
				dir.check(dir.findViewById(R.id.rb_fastest).getId());
			}

			if (routeType == 0) {

				routing.check(routing.findViewById(R.id.rb_normal_routing).getId());

			} else if (routeType == 1) {
				routing.check(routing.findViewById(R.id.rb_cycle_networks_routing).getId());
			}

			if (selectedVehicle == Vehicle.CAR) {
				vehicle.check(vehicle.findViewById(R.id.rb_car).getId());
			} else if (selectedVehicle == Vehicle.BICYCLE) {
				vehicle.check(vehicle.findViewById(R.id.rb_bicycle).getId());

			} else if (selectedVehicle == Vehicle.FOOT) {
				vehicle.check(vehicle.findViewById(R.id.rb_foot).getId());
			}

			builder.setIcon(R.drawable.ic_launcher_round).setTitle((activity.getString(R.string.routing_title))).setView(routing_options)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (final DialogInterface dialog){
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.routing_save, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences.Editor editor = prefs.edit();

							int transport;
							// The stored numbers are car 0, bicycle 1 and foot 2. The preselection
							// reads them back through Vehicle.values()[transDir], so the Vehicle
							// constants must keep that order.
							if (vehicle.getCheckedRadioButtonId() == vehicle.findViewById(R.id.rb_car).getId()) {
								transport = 0;
							} else if (vehicle.getCheckedRadioButtonId() == vehicle.findViewById(R.id.rb_bicycle).getId()) {
								transport = 1;
							} else if (vehicle.getCheckedRadioButtonId() == vehicle.findViewById(R.id.rb_foot).getId()) {
								transport = 2;
							} else {
								transport = 0;
							}

							int fastShort;
							if (dir.getCheckedRadioButtonId() == dir.findViewById(R.id.rb_shortest).getId()) {
								fastShort = 0;
							} else if (dir.getCheckedRadioButtonId() == dir.findViewById(R.id.rb_fastest).getId()) {
								fastShort = 1;
							} else {
								fastShort = 0;
							}

							int routeType;
							if (routing.getCheckedRadioButtonId() == routing.findViewById(R.id.rb_normal_routing).getId()) {
								routeType = 0;
							} else if (routing.getCheckedRadioButtonId() == routing.findViewById(R.id.rb_cycle_networks_routing).getId()) {
								routeType = 1;
							} else {
								routeType = 0;
							}

							editor.putInt("transp", transport);
							editor.putInt("fast_short", fastShort);
							editor.putInt("route_type", routeType);


							editor.apply();

							// apply() updates the in-memory preferences at once, so receivers of
							// this broadcast read the new options even before they reach disk.
							activity.sendBroadcast(new Intent("de.example.bikecomputer.ROUTING_OPTIONS_UPDATE"));

							dialog.dismiss();
						}
					});
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		}

	}


	/**
	 * dialog shown to welcome to the Routing feature
	 */
	public final void showRoutingWelcome() {
		if (activity instanceof RoadActivity) {

			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View alertView = inflater.inflate(R.layout.routing_welcome, null);

			CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.alert_check);
			dontShow.setVisibility(View.GONE);

			builder.setIcon(R.drawable.ic_launcher_round).setTitle(activity.getString(R.string.routing_title)).setView(alertView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// OK always sets "route_welcome", since the check box is hidden in
							// this dialog.
							PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("route_welcome", true).apply();
						}
					});

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		}
	}


	/**
	 * dialog shown to welcome to the Upload feature
	 */
	public final void showUploadWelcome() {
		if (activity instanceof SettingsListActivity) {

			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View alertView = inflater.inflate(R.layout.alert_upload, null);

			final CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.alert_upload_check);

			builder.setIcon(R.drawable.ic_launcher_round).setView(alertView).setTitle(R.string.welcome_upload)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							boolean dontShowAgain = dontShow.isChecked();
							SharedPreferences uploadWelcomeShared = activity.getSharedPreferences("UPLOAD_WELCOME", 0);
							// Stores the check box state, not a fixed true, so an unchecked box
							// keeps the welcome enabled.
							uploadWelcomeShared.edit().putBoolean("upload_welcome", dontShowAgain).apply();
							dialog.dismiss();
						}
					});

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		}
	}

	/**
	 * explains that a particular theme needs a mapfile
	 */
	public final void showMapFileExplain() {
		if (activity instanceof MapSelectionActivity) {

			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.drawable.ic_launcher_round);
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View alertView = inflater.inflate(R.layout.alert_choicescreen, null);

			CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.alert_check);
			// INVISIBLE keeps the box's space in the shared layout, unlike GONE in the welcome
			// dialogs.
			dontShow.setVisibility(View.INVISIBLE);

			TextView tv = (TextView) alertView.findViewById(R.id.alert_textview);
			tv.setText(R.string.mapfile_explain);

			builder.setView(alertView).setTitle(activity.getString(R.string.prefs_mapfile_sum)).setPositiveButton(activity.getString(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							// The explanation is marked as seen on OK regardless of the hidden
							// check box.
							PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("explain_mapFileSelection", true).apply();

							dialog.dismiss();
						}
					});

			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();

		}
	}

	/**
	 * shows the help text of the routing or the tracking screen
	 */
	public final void showHelp() {

		String helpString = "";

		// The text depends on the hosting activity, not on the dialog type. Both help types land
		// here, and other screens show nothing.
		if (activity instanceof RoadActivity) {
			helpString = activity.getString(R.string.routing_message);
		} else if (activity instanceof Tracking) {
			helpString = activity.getString(R.string.bike_message);
		} else {
			return;
		}

		AlertDialog mDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher_round);
		LayoutInflater inflater = LayoutInflater.from(activity);
		final View alertView = inflater.inflate(R.layout.alert_choicescreen, null);

		CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.alert_check);
		dontShow.setVisibility(View.INVISIBLE);

		TextView tv = (TextView) alertView.findViewById(R.id.alert_textview);
		tv.setText(helpString);

		builder.setView(alertView).setTitle(activity.getString(R.string.help)).setPositiveButton(activity.getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});

		if (!isDialogShowing()) {
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);
			mCurrentDialog = mDialog;
			mCurrentDialog.show();
		}
	}

	/**
	 * shows a summary of the help texts of the start, map and upload screens
	 */
	public final void showHelpSummary() {

		AlertDialog mDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// Combines three help texts into one message, separated by a line of asterisks.
		String message = "\nStart:\n" + activity.getString(R.string.choice_message);
		message += "\n\n";
		message += "*******************";
		message += "\nMap:\n";
		message += activity.getString(R.string.bike_message);
		message += "\n\n";
		message += "*******************";
		message += "\nUpload:\n";
		message += activity.getString(R.string.upload_message);

		builder.setIcon(R.drawable.ic_launcher_round).setTitle(R.string.welcome_bike).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});

		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog = mDialog;
		mCurrentDialog.show();
	}

	/**
	 * show a uploader view for the given ride
	 * 
	 * @param rs
	 *            the RideSession to upload
	 * @param bikes
	 *            the bikes linked to the users account
	 * @param usl
	 *            the listener to be called upon action
	 */
	public final void showRennUpload(final RideSession rs, final HashMap<String, Integer> bikes, final UnitSubmitListener usl) {

		final Iterator<String> bikeIterator = bikes.keySet().iterator();

		// The session is read once and the database is closed before any view is built. The dialog
		// works only on this copy.
		SessionDatabase db = new SessionDatabase(activity);
		if (db.openDatabase()) {
			RideSession session = db.getSession(rs.getSessionId());
			// close the db
			db.close();

			AlertDialog mDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			LayoutInflater inflater = LayoutInflater.from(activity);
			final View dialogView = inflater.inflate(R.layout.alert_dialog_text_entry, null);

			final EditText titleEdit = (EditText) dialogView.findViewById(R.id.session_title_edit);
			if (session.getTitle() != null) {
				titleEdit.setText(session.getTitle());
			}
			final EditText heartEdit = (EditText) dialogView.findViewById(R.id.session_heartmax_edit);
			final EditText avgEdit = (EditText) dialogView.findViewById(R.id.session_heartavg_edit);
			final EditText weightEdit = (EditText) dialogView.findViewById(R.id.session_weight_edit);

			final Spinner bikeSpinner = (Spinner) dialogView.findViewById(R.id.bike_spinner);
			final Spinner unitSpinner = (Spinner) dialogView.findViewById(R.id.unittype_spinner);

			List<String> elements = new ArrayList<>();
			while (bikeIterator.hasNext()) {
				elements.add(bikeIterator.next());
			}

			// Bike names appear in the key iteration order of the HashMap. The chosen name is
			// mapped back to its id through the same map.
			ArrayAdapter<?> adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, elements);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bikeSpinner.setAdapter(adapter);

			SharedPreferences sharedPreferences = activity.getSharedPreferences("UPLOAD_PREFS", 0);
			// "unittype" is stored 1-based and the spinner is 0-based. A stored "1" selects
			// position 0, and a stored "3" selects position 2.
			unitSpinner.setSelection(Integer.parseInt(sharedPreferences.getString("unittype", "1")) - 1);

			// load settings from preferences
			heartEdit.setText(sharedPreferences.getString("max_heart", ""));
			avgEdit.setText(sharedPreferences.getString("avg_heart", ""));
			weightEdit.setText(sharedPreferences.getString("upload_weight", ""));

			builder.setView(dialogView).setIcon(R.drawable.ic_launcher_round).setTitle(R.string.dialog_session_upload_uploader_sum).setView(dialogView)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							// All fields are read at click time, so edits made after the dialog
							// opened are included.
							String maxHeartRate = heartEdit.getText().toString();
							String avgHeartRate = avgEdit.getText().toString();
							String riderWeight = weightEdit.getText().toString();
							String sessionTitle = titleEdit.getText().toString();
							CheckBox publicCheck = (CheckBox) dialogView.findViewById(R.id.session_public_button);
							CheckBox wpCheck = (CheckBox) dialogView.findViewById(R.id.session_publishWP_button);
							// Check boxes are sent as the strings "1" (checked) and "0"
							// (unchecked).
							String noCheck = "0", yesCheck = "1";

							String publicFlag = publicCheck.isChecked() ? yesCheck : noCheck;
							String wpFlag = wpCheck.isChecked() ? yesCheck : noCheck;

							Spinner categorySpinner = (Spinner) dialogView.findViewById(R.id.category_spinner);
							Spinner conditionSpinner = (Spinner) dialogView.findViewById(R.id.condition_spinner);
							Spinner mood = (Spinner) dialogView.findViewById(R.id.mood_spinner);

							// Each *_values array is indexed by the spinner position. It must list
							// its entries in the same order and number as the items of the
							// matching spinner.
							String category = activity.getResources().getStringArray(R.array.category_values)[categorySpinner.getSelectedItemPosition()];
							String condition = activity.getResources().getStringArray(R.array.condition_values)[conditionSpinner.getSelectedItemPosition()];
							String unittypes = activity.getResources().getStringArray(R.array.unittypes_values)[unitSpinner.getSelectedItemPosition()];
							String moods = activity.getResources().getStringArray(R.array.mood_values)[mood.getSelectedItemPosition()];

							// The id is found by the displayed name, so two bikes with the same
							// name cannot both appear; the map holds one id per name.
							Integer bikeInteger = bikes.get(bikeSpinner.getSelectedItem().toString());

							usl.onSubmit(bikeInteger, sessionTitle, avgHeartRate, maxHeartRate, riderWeight, publicFlag, wpFlag, category, condition,
									unittypes, moods);

							dialog.dismiss();
						}
					}).setNegativeButton(R.string.dialog_session_upload_uploader_deny, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
			mDialog = builder.create();
			mCurrentDialog = mDialog;
			mCurrentDialog.show();
		} else {
			// Without database access no dialog is shown, only a short toast.
			Toast.makeText(activity, R.string.error_database_access, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * a listener for the opened dialog which the calling screen can use to be
	 * closed
	 * 
	 * @param closeListener
	 *            the listener to close
	 */
	public void setCloseListener(CloseListener closeListener) {
		// closeListener is read only when a button is clicked. Setting it after construction still
		// takes effect for a dialog already on screen.
		this.closeListener = closeListener;
	}

	/**
	 * dismiss the dialog and save state for later restoration
	 * 
	 * @param c
	 *            context to use
	 * @param canRestore
	 *            true if the dialog's general type can be restored, false for
	 *            dialogs with callback and such
	 */
	public static void dismissDialog(Context c, boolean canRestore) {
		// An empty list matches every type, so this dismisses whatever dialog is tracked.
		GlobalDialogFactory.dismissIfType(c, canRestore, new ArrayList<DialogTypes>());
	}

	/**
	 * dismiss the shown dialog, if it is of one of the passed in types
	 * 
	 * @param c
	 * @param restorable
	 *            true if this dialog's state can be restored, false if not (for
	 *            example callbacks...)
	 * @param acceptableTypes
	 *            the types that can be closed, if null or empty all will be
	 *            closed
	 */
	public static void dismissIfType(final Context c, final boolean restorable, List<DialogTypes> acceptableTypes) {

		boolean isType = false;
		// if dialog shown
		if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
			try {
				// check if it is of one of the acceptable types
				if (acceptableTypes == null || acceptableTypes.size() <= 0) {
					isType = true;
				} else {
					// Only the type recorded in mCurrentType is compared. That is the type of the
					// most recent factory call, not necessarily the dialog on screen.
					for (DialogTypes type : acceptableTypes) {
						if (type == mCurrentType) {
							isType = true;
							break;
						}
					}
				}

				if (isType) {
					// close
					mCurrentDialog.dismiss();
					// Clearing the reference makes isDialogShowing() false, so guarded builders
					// can show again.
					mCurrentDialog = null;
					// save state
					if (restorable) {
						SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(c);
						SharedPreferences.Editor editor = shared.edit();
						// The type is persisted by ordinal. Reordering or inserting DialogTypes
						// constants changes which dialog a stored value restores.
						editor.putInt("actualType", mCurrentType.ordinal());
						editor.putBoolean("wasClosed", true);
						editor.apply();
					}

				}
			} catch (Exception ex) {
				Log.e(tag, "error closing GDF", ex);
			}
		}
	}

	public static boolean isDialogShowing() {
		// True only for the dialog last stored in the static reference.
		return mCurrentDialog != null && mCurrentDialog.isShowing();
	}

	/**
	 * restore a saved dialog
	 * 
	 * @param a
	 *            the activity to use as a context
	 * @return true if restored
	 */
	public static boolean restoreSavedDialog(final Activity a) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// if the dialog was closed during activity destruction
		if (shared.getBoolean("wasClosed", false)) {
			// and a dialog type is saved
			int type = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext()).getInt("actualType", -1);
			// The bounds check guards against a stored ordinal from a longer enum. Such a value is
			// reported as not restored, and "wasClosed" is left set.
			if (type != -1 && type < DialogTypes.values().length) {
				// restore it
				mCurrentType = DialogTypes.values()[type];
				// Restoring goes through the two-argument constructor, which calls
				// showDialog(null). Only types with a case there reappear, and always without a
				// callback or custom text.
				new GlobalDialogFactory(a, mCurrentType);
				// remove state
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext()).edit();
				// The flag is cleared only after a successful restore, so the same dialog is not
				// shown again on the next start.
				editor.putBoolean("wasClosed", false);
				editor.apply();
				// return success
				return true;
			} else {
				// not able to find type
				return false;
			}
		} else {
			// just do nothing if no dialog was found
			return false;
		}
	}

	/**
	 * subroutine to show a simple message
	 * 
	 * @param a
	 *            the activity to use a context
	 * @param msg
	 *            the message string to show
	 */
	public static void showMessage(final Activity a, final String msg) {

		AlertDialog mDialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(a);

		builder.setIcon(R.drawable.ic_launcher_round).setTitle(a.getString(R.string.app_name)).setMessage(msg)
				.setPositiveButton(a.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						// Clearing the reference on OK lets guarded dialogs show afterwards.
						mCurrentDialog = null;
					}
				});
		// Recorded as GENERIC_DIALOG so that dismissIfType can filter this message by type.
		mCurrentType = DialogTypes.GENERIC_DIALOG;
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog = mDialog;
		mCurrentDialog.show();

	}
}
