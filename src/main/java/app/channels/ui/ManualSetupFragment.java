/*
 * Steps through nine instruction images for manual playlist setup, driven by next and previous
 * controls and one radio button per step. step holds the current page, from 1 to 9. onClick moves
 * it, then checks the matching radio button and shows the matching image through selectOption.
 * Going past step 9, or tapping the edit button, stores the manual flag in the main activity's
 * shared preferences and removes this fragment.
 */
package app.channels.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velmeria.iptv.PlaylistManagerFragment;
import com.velmeria.iptv.R;

public class ManualSetupFragment extends PlaylistManagerFragment implements View.OnClickListener {

	private ImageView logo;

	private LinearLayout extraOptions;

	private RadioButton step1Button;

	private RadioButton step2Button;

	private RadioButton step3Button;

	private RadioButton step4Button;

	private RadioButton step5Button;

	private RadioButton step6Button;

	private RadioButton step7Button;

	private RadioButton step8Button;

	private RadioButton step9Button;

	/**
	 * Current page. Next keeps it at 9 or below by saving when it reaches 10, and the previous
	 * control is hidden on step 1.
	 */
	private byte step = 1;

    /**
     * Checks the given step's radio button and swaps the image; these are the two views that show
     * the current page.
     */
    private void selectOption(RadioButton rb,int resId){
    	rb.setChecked(true);
    	logo.setImageResource(resId);
    }

    private void saveManualSelection(){

        // A fresh editor is stored on the activity and committed at once, so the flag is written
        // before the fragment is removed.
        getMainActivity()._sharedEditor = getMainActivity()._sharedPref.edit();

        getMainActivity()._sharedEditor.putBoolean("manual", true).commit();

        // Takes this fragment out through the activity's fragment manager, ending the walkthrough.
        getActivity().getFragmentManager().beginTransaction()
            .remove(this).commit();
    }

	@Override
	public void onClick(View view){
        switch (view.getId()){
            case R.id.prev_button:

			    // Clicks on extraOptions arrive here, because that view is the one found with the
			    // prev_button id.
			    step --;

                if (step == 1){
                    selectOption(step1Button, R.drawable.manage_add_playlist_manual_1);
                    extraOptions.setVisibility(View.GONE);
                }
                else if (step == 2){
                    selectOption(step2Button, R.drawable.manage_add_playlist_manual_2);
                    extraOptions.setVisibility(View.VISIBLE);
                }
                else if (step == 3){
                    selectOption(step3Button, R.drawable.manage_add_playlist_manual_3);
                }
                else if (step == 4){
                    selectOption(step4Button, R.drawable.manage_add_playlist_manual_4);
                }
                else if (step == 5){
                    selectOption(step5Button, R.drawable.manage_add_playlist_manual_5);
                }
                else if (step == 6){
                    selectOption(step6Button, R.drawable.manage_add_playlist_manual_6);
                }
                else if (step == 7){
                    selectOption(step7Button, R.drawable.manage_add_playlist_manual_7);
                }
                else if (step == 8){
                    selectOption(step8Button, R.drawable.manage_add_playlist_manual_8);
                }
                else if (step == 9){
                    selectOption(step9Button, R.drawable.manage_add_playlist_manual_9);
                }

                break;
            case R.id.next_button:

                step ++;

                // Moving forward from step 1 makes the previous control visible at step 2, and it
                // stays shown for later steps.
                if (step == 2){
                    selectOption(step2Button, R.drawable.manage_add_playlist_manual_2);
                    extraOptions.setVisibility(View.VISIBLE);
                }
                else if (step == 3){
                    selectOption(step3Button, R.drawable.manage_add_playlist_manual_3);
                }
                else if (step == 4){
                    selectOption(step4Button, R.drawable.manage_add_playlist_manual_4);
                }
                else if (step == 5){
                    selectOption(step5Button, R.drawable.manage_add_playlist_manual_5);
                }
                else if (step == 6){
                    selectOption(step6Button, R.drawable.manage_add_playlist_manual_6);
                }
                else if (step == 7){
                    selectOption(step7Button, R.drawable.manage_add_playlist_manual_7);
                }
                else if (step == 8){
                    selectOption(step8Button, R.drawable.manage_add_playlist_manual_8);
                }
                else if (step == 9){
                    selectOption(step9Button, R.drawable.manage_add_playlist_manual_9);
                }
                else if (step == 10){

                    // Tapping next on the last page clamps step back to 9 before leaving, so no
                    // tenth page is ever shown.
                    step = 9;

                    saveManualSelection();
                }

				break;
			case R.id.edit_button:

                // The edit button skips the remaining pages and saves the same flag as finishing
                // them.
                saveManualSelection();

			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){

		View view = inflater.inflate(R.layout.layout_manual_setup_fragment,container,false);

		logo = (ImageView) view.findViewById(R.id.manual_image);

		TextView saveButton = (TextView) view.findViewById(R.id.edit_button);

		// Holds the view with the prev_button id. It is both the container hidden on step 1 and
		// the previous control that onClick handles.
		extraOptions = (LinearLayout) view.findViewById(R.id.prev_button);

		LinearLayout nextButton = (LinearLayout) view.findViewById(R.id.next_button);

		RadioGroup stepButtons = (RadioGroup) view.findViewById(R.id.step_buttons);

		step1Button = (RadioButton) view.findViewById(R.id.step1_button);

		step2Button = (RadioButton) view.findViewById(R.id.step2_button);

        step3Button = (RadioButton) view.findViewById(R.id.step3_button);

        step4Button = (RadioButton) view.findViewById(R.id.step4_button);

        step5Button = (RadioButton) view.findViewById(R.id.step5_button);

        step6Button = (RadioButton) view.findViewById(R.id.step6_button);

        step7Button = (RadioButton) view.findViewById(R.id.step7_button);

        step8Button = (RadioButton) view.findViewById(R.id.step8_button);

        step9Button = (RadioButton) view.findViewById(R.id.step9_button);

		// Hidden at start because step begins at 1.
		extraOptions.setVisibility(View.GONE);

		// Neither the radio group nor the root view gets a handler, so only the save, previous and
		// next views reach onClick.
		stepButtons.setOnClickListener(null);

		saveButton.setOnClickListener(this);

		extraOptions.setOnClickListener(this);

		nextButton.setOnClickListener(this);

		view.setOnClickListener(null);

        // Notifies the main activity's ad session, when one exists, that this screen's view was
        // created.
        if (getMainActivity().adSession != null){
            getMainActivity().adSession.onScreenCreated();
		}

		return view;
	}
}
