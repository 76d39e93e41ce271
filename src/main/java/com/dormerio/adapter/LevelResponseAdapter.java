/*
 * Feeds a ListView in one of two modes chosen by the constructor: finished quizzes or voice
 * submissions. Quiz rows get a pass or fail icon and a score from evaluating the quiz, and open
 * QuizActivity. Submission rows show the submission status and an unread marker, plus the level
 * title, recording name, duration and date taken from DB records, and open LevelResponseActivity.
 * getView builds every row from a newly inflated layout.
 */
package com.dormerio.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerio.LevelResponseActivity;
import com.dormerio.QuizActivity;
import com.dormerio.R;
import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.Level;
import com.dormerio.structure.LevelResponse;
import com.dormerio.structure.Recorded;
import com.dormerio.structure.quiz.EvaluationResult;
import com.dormerio.structure.quiz.Quiz;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.Util;

import java.util.List;

public class LevelResponseAdapter extends BaseAdapter{

	Context context;

	List<LevelResponse> levelResponses;
	List<FinishedQuiz> quizs;
	/**
	 * Chooses which list getView and getCount read. The two-argument constructor leaves it false
	 * and the three-argument one sets it true.
	 */
	boolean quizResult;

	public LevelResponseAdapter(Context context, List<LevelResponse> argList) {
		this.levelResponses = argList;
		this.context = context;
	}

	public LevelResponseAdapter(Context context, List<FinishedQuiz> argList, boolean quizResult) {
		this.quizs = argList;
		this.context = context;
		this.quizResult = true;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The passed-in view v is not reused; each call inflates a new row.
		View view = inflater.inflate(R.layout.item_feedback, null);

		ImageView statusImage = (ImageView)view.findViewById(R.id.statusImage);
		TextView title = (TextView)view.findViewById(R.id.title);
		TextView description = (TextView)view.findViewById(R.id.description);

		title.setTypeface(Util.getPrimaryTypeFace(context));
		description.setTypeface(Util.getPrimaryTypeFace(context));

		if (quizResult){

			final FinishedQuiz finishedQuiz = quizs.get(position);
			Quiz quiz = finishedQuiz.getQuiz();
			// Example: a result of 8 correct out of 10 with a date gives a score text with 8, 10,
			// then "|" and the date. A null date, or the text "null", adds nothing.
			EvaluationResult result = Quiz.evaluateQuiz(quiz, false);

			if (result.isSuccess()){
				setStatus(statusImage, true);
			} else {
				setStatus(statusImage, false);
			}

			title.setText("آزمون " + quiz.getTitle());


			String date = finishedQuiz.getDate();
			if (date == null || date.equals("null"))
				date = "";
			else
				date = "|" + date;

			description.setText("نمره : " + result.getCorrect() + " از " + result.getTotal() + date);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Util.animateView(v);

					Intent intent = new Intent(context, QuizActivity.class);
					intent.putExtra("finished_quiz_id", finishedQuiz.getId());
					context.startActivity(intent);
				}
			});

		}

		else {

			// getItem reads levelResponses, so it is called only in this mode.
			final LevelResponse response = (LevelResponse)getItem(position);

			// A status other than SUCCESSFUL or ERROR leaves the layout's default image.
			if (response.getSubmissionStatus().equals(LevelResponse.SUCCESSFUL)) 
				setStatus(statusImage, true);

			else if (response.getSubmissionStatus().equals(LevelResponse.ERROR)) 
				setStatus(statusImage, false);

			if (response.notComplete) {
				View v1 = view.findViewById(R.id.notRead);
				v1.setVisibility(View.VISIBLE);
			}

			Recorded recorded = DBManager.getRecorded(response.getSubmissionToken());

			// With no recorded entry, the title and description keep their layout defaults. With a
			// recording but no level, the row becomes an empty View with no click handler.
			if (recorded != null){

				Level level = DBManager.getLevel(response.getLevelId());
				if (level == null)
					return new View(context);

				String des = "";
				des += level.getTitle();

				if (recorded != null)
					des += "/" + recorded.getShowName();

				title.setText("قرائت " + des);

				String date = recorded.getDate();
				if (date == null || date.equals("null"))
					date = "";
				else
					date = "|" + date;

				description.setText(Util.getTimeFormat(recorded.getDuration()) + date);

			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Util.animateView(v);
					// Hides the marker only in the tapped row. Rows are rebuilt on each getView,
					// so the marker shows again while notComplete stays true.
					View notRead = v.findViewById(R.id.notRead);
					notRead.setVisibility(View.GONE);
					Intent intent = new Intent(context, LevelResponseActivity.class);
					intent.putExtra("mode", BundleData.LEVEL_RESPONSE_LIST);
					intent.putExtra("submission_token", levelResponses.get(position).getSubmissionToken());
					context.startActivity(intent);
				}
			});

		}

		return view;

	}

	private void setStatus(ImageView view, boolean correct){

		if (correct)
			view.setImageResource(R.drawable.icon_green);

		else
			view.setImageResource(R.drawable.icon_red);

	}

	@Override
	public Object getItem(int position) {
		return levelResponses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// Follows the same mode flag as getView, so the count matches the list being drawn.
		return quizResult ? quizs.size() : levelResponses.size();
	}

}
