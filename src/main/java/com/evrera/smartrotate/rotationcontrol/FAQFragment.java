/*
 * Displays four FAQ questions whose answers expand and collapse like an accordion. onClickQuestion
 * handles clicks on a question's text or its image, told apart by view id. It flips the matching
 * answer between GONE and VISIBLE, and when it opens one it hides the other three. As a result, at
 * most one answer stays open through this handler.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FAQFragment extends Fragment {
    /**
     * Holds only the answer found during the current click; nothing reads it between calls.
     */
    TextView answerView;

    public FAQFragment() {
    }

    /**
     * The fragment's view must already exist, since every branch calls getView(). Ids other than
     * the eight listed are ignored. An answer in the INVISIBLE state matches neither test and is
     * left unchanged.
     */
    public void onClickQuestion(View v){
        switch (v.getId()){
            case R.id.question1:
            case R.id.imageView1:
                answerView=(TextView) getView().findViewById(R.id.answer1);
                // For example, with answer 3 open, tapping question 1 shows answer 1 and sets
                // answers 2, 3 and 4 to GONE.
                if (answerView.getVisibility()==View.GONE) {
                    answerView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.answer2).setVisibility(View.GONE);
                    getView().findViewById(R.id.answer3).setVisibility(View.GONE);
                    getView().findViewById(R.id.answer4).setVisibility(View.GONE);
                }
                else if (answerView.getVisibility()==View.VISIBLE) {
                    // Tapping the question of an open answer only collapses that answer; the
                    // others are already GONE.
                    answerView.setVisibility(View.GONE);
                }

                break;
            case R.id.question2:
            case R.id.imageView2:
                answerView=(TextView) getView().findViewById(R.id.answer2);
                if (answerView.getVisibility()==View.GONE) {
                    answerView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.answer1).setVisibility(View.GONE);
                    getView().findViewById(R.id.answer3).setVisibility(View.GONE);
                    getView().findViewById(R.id.answer4).setVisibility(View.GONE);
                }
                else if (answerView.getVisibility()==View.VISIBLE) {
                    answerView.setVisibility(View.GONE);
                }
                break;
            case R.id.question3:
            case R.id.imageView3:
                answerView=(TextView) getView().findViewById(R.id.answer3);
                if (answerView.getVisibility()==View.GONE) {
                    answerView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.answer1).setVisibility(View.GONE);
                    getView().findViewById(R.id.answer2).setVisibility(View.GONE);
                    getView().findViewById(R.id.answer4).setVisibility(View.GONE);
                }
                else if (answerView.getVisibility()==View.VISIBLE) {
                    answerView.setVisibility(View.GONE);
                }
                break;
            case R.id.question4:
            case R.id.imageView4:
                answerView=(TextView) getView().findViewById(R.id.answer4);
                if (answerView.getVisibility()==View.GONE) {
                    answerView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.answer1).setVisibility(View.GONE);
                    getView().findViewById(R.id.answer2).setVisibility(View.GONE);
                    getView().findViewById(R.id.answer3).setVisibility(View.GONE);
                }
                else if (answerView.getVisibility()==View.VISIBLE) {
                    answerView.setVisibility(View.GONE);
                }
                break;

        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

}
