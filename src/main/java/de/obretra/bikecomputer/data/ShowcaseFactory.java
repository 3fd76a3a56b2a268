/*
 * Builds a queue of tutorial steps for one screen type and shows them one at a time through
 * ShowcaseView. The constructor fills the steps list from a switch on the type, then removes and
 * shows the first step at once. Because this object is the listener of every view it builds,
 * onShowcaseViewHide removes and shows the next step. Once the queue is empty, it clears running.
 * Each step carries its own showcaseId, passed to singleShot, and optional hand rendering that
 * drives a looping push animation.
 */
package de.obretra.bikecomputer.data;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.amlcurran.showcaseview.HandRendering;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.SessionTableActivity;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseFactory implements OnShowcaseEventListener {

	/**
	 * Pending steps, consumed from the front. A step being shown has already been removed, so the
	 * list holds only the ones still to come.
	 */
	public final List<ShowcaseStep> steps = new ArrayList<ShowcaseFactory.ShowcaseStep>();

	public final Activity activity;

	/**
	 * Set true whenever a step is shown and false only after the last step is hidden.
	 */
	public boolean running = false;

	public ShowcaseFactory(final Activity pActivity, ShowcaseType pShowcaseType){

		activity = pActivity;

		switch (pShowcaseType) {
		case ChoiceScreen:

			// ChoiceScreen steps use ids 30 to 34 and all share the same background colour value,
			// with a normal-size cling.
			steps.add(new ShowcaseStep(R.string.app_name, R.string.tut_choice_start, new ViewTarget(R.id.driver, activity), 30, -872415232, null));

			steps.add(new ShowcaseStep(R.string.app_name, R.string.tut_choice_track, new ViewTarget(R.id.fahrer_icon, activity), 31, -872415232, null));

			steps.add(new ShowcaseStep(R.string.app_name, R.string.tut_choice_route, new ViewTarget(R.id.map_icon, activity), 32, -872415232, null));

			steps.add(new ShowcaseStep(R.string.app_name, R.string.tut_choice_sessions, new ViewTarget(R.id.history_icon, activity), 33, -872415232, null));

			steps.add(new ShowcaseStep(R.string.app_name, R.string.tut_choice_maps, new ViewTarget(R.id.prefs_icon, activity), 34, -872415232, null));

			break;
		case Tracking:

			steps.add(new ShowcaseStep(R.string.tut_tracking_title, R.string.tut_tracking_start, new ActionViewTarget(activity, ActionViewTarget.Type.CENTER), 40, null));

			steps.add(new ShowcaseStep(R.string.tut_tracking_title, R.string.tut_tracking_values, new ActionViewTarget(activity, ActionViewTarget.Type.LOWER_CENTER), 41, null));

			// Only the two ViewTarget steps, ids 43 and 44, request a small cling. Id 42 is
			// skipped in this sequence.
			steps.add(new ShowcaseStep(R.string.tut_tracking_title, R.string.tut_tracking_status,new ViewTarget(R.id.gps_image, activity), 43, true, null));

			steps.add(new ShowcaseStep(R.string.tut_tracking_title, R.string.tut_tracking_stop,new ViewTarget(R.id.stop_icon, activity), 44,  true, null));

			break;
		case RoadActivity:

			steps.add(new ShowcaseStep(R.string.choice_plan, R.string.tut_routing_start,new ActionViewTarget(activity, ActionViewTarget.Type.CENTER), 45, null));

			steps.add(new ShowcaseStep(R.string.choice_plan, R.string.tut_routing_lower_icons,new ActionViewTarget(activity, ActionViewTarget.Type.LOWER_BAR), 46, null));

			break;
		case SessionTableActivity:

			if(activity instanceof SessionTableActivity){

				final ListView lv = ((SessionTableActivity)activity).getListView();

				// The FIRST_SESSION action target is the fallback. It is replaced by the real
				// first list row only when that row exists and appears to be laid out.
				Target firstSession = new ActionViewTarget(activity, ActionViewTarget.Type.FIRST_SESSION);

				if(lv != null 
						&& lv.getCount() > 0
						&& lv.getChildAt(0) != null){
					try {

						//check if view already layouted correctly

						final int[] firstLoc = new int[2];

						lv.getChildAt(0).getLocationInWindow(firstLoc);

						// A y position of 0 in the window is treated as not yet laid out. For
						// example, a row reporting [0, 0] keeps the fallback target, while [0,
						// 180] targets the row itself.
						if(firstLoc[1] != 0){
							firstSession = new ViewTarget(lv.getChildAt(0));
						}
					} catch (Exception e) {
						Log.e("ShowcaseFactory", "error in showcasefactory", e);
					}
				}

				steps.add(new ShowcaseStep(R.string.choice_all, R.string.tut_sessions_start, firstSession, 47, null));

				steps.add(new ShowcaseStep(R.string.choice_all, R.string.tut_sessions_menu, new ViewTarget(R.id.overflow_icon, activity), 48, null));

			}
			break;
		default:
			break;
		}

		// Removing the step before showing it keeps the list limited to future steps, which is
		// what onShowcaseViewHide relies on to advance.
		showStep(steps.remove(0));
	}

	/**
	 * Builds the view entirely from the step's fields and registers this object as its listener.
	 * If the step's hand rendering is enabled, a push animation is also started on the view's hand
	 * image.
	 */
	public void showStep(final ShowcaseStep step){

		running = true;

		final ShowcaseView sv = new ShowcaseView.Builder(activity, step.handRendering)
		.setTarget(step.target)
		.setContentTitle(step.title)
		.setContentText(step.text)
		.singleShot(step.showcaseId)
		.setShowcaseEventListener(ShowcaseFactory.this)
		.setSmallCling(step.smallCling)
		.setBackGround(step.backgroundColor)
		.build();


		if(step.handRendering != null
				&& step.handRendering.show){

			/*
			* d is an animaion set to illustrate pushing on the element with the hand
			 */
			android.animation.AnimatorSet d = new android.animation.AnimatorSet();

			final ImageView hand = sv.getHandView();

			// The starting translation is captured once, so every phase of the animation returns
			// the hand to this same resting position.
			final float xinitial = hand.getTranslationX();
			float s = 0f;

			// The offset s is in pixels, scaled by screen density. The hand moves to xinitial - s,
			// so LEFT and CENTER move it left and RIGHT, with a negative s, moves it right. At a
			// density of 2, CENTER gives s = 120: out 120, back, out 60, back.
			switch (step.handRendering.pos) {
			case LEFT:
				s = 25f * App.getDensityScale();
				break;
			case CENTER:
				s = 60f * App.getDensityScale();
				break;
			case RIGHT:
				s = -30f * App.getDensityScale();
				break;
			default:
				break;
			}

			// The four 500 ms phases run one after another, giving one two-second push cycle.
			d.play( android.animation.ObjectAnimator.ofFloat(hand, "translationX", xinitial - s ).setDuration(500) )
			.before( android.animation.ObjectAnimator.ofFloat(hand, "translationX", xinitial ).setDuration(500) )
			.before( android.animation.ObjectAnimator.ofFloat(hand, "translationX", xinitial - s/2 ).setDuration(500) )
			.before( android.animation.ObjectAnimator.ofFloat(hand, "translationX", xinitial).setDuration(500));

			// Starting the set again at its end makes the push cycle repeat continuously.
			d.addListener(new android.animation.AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(android.animation.Animator animation) {
					super.onAnimationEnd(animation);
					d.start();

				}
			});
			d.start();
		}
	}

	/**
	 * Step chaining happens here, on hide, so the next view is built as soon as the current one
	 * starts hiding.
	 */
	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
		if(!steps.isEmpty()){
			showStep(steps.remove(0));
		}else{
			running = false;
		}
	}

	public boolean isRunning(){
		return running;
	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
	}

	/**
	 * Plain holder for one step. Title and text are string resource ids, and showcaseId is the id
	 * passed to singleShot.
	 */
	public class ShowcaseStep {
		public int showcaseId;
		public int title;
		public int text;

		public boolean smallCling;

		public Target target;
		public int backgroundColor;

		public HandRendering handRendering;

		/**
		 * Shorter constructors fill in a smallCling of false and a backgroundColor of -1 when
		 * these are not given.
		 */
		public ShowcaseStep(int title, int text, Target target,	int showcaseId, final HandRendering pHandRendering) {
			this(title,text,target,showcaseId,false,-1, pHandRendering);
		}

		public ShowcaseStep(int title, int text, Target target,	int showcaseId,int backgroundColor,final HandRendering pHandRendering) {
			this(title,text,target,showcaseId,false,backgroundColor, pHandRendering);
		}

		public ShowcaseStep(int title, int text, Target target,	int showcaseId, boolean smallCling, final HandRendering pHandRendering) {
			this(title,text,target,showcaseId,smallCling,-1, pHandRendering );
		}

		public ShowcaseStep(int title, int text, Target target,	int showcaseId, boolean smallCling, int backgroundColor,final HandRendering pHandRendering) {
			handRendering = pHandRendering;
			this.title = title;
			this.text = text;
			this.target = target;
			this.showcaseId = showcaseId;
			this.smallCling = smallCling;
			this.backgroundColor = backgroundColor;

		}
	}

	/**
	 * Chooses which set of steps the constructor adds to the queue.
	 */
	public enum ShowcaseType{

		ChoiceScreen,
		Tracking,
		RoadActivity,
		SessionTableActivity
	}
}
