/*
 * Shows one pass entry built from a JSON object: its time, title, brightness, duration,
 * directions, elevations, a reminder button and an optional note. The parent creates it with the
 * JSON constructor and may call setShowDivider. Once the view exists, onViewCreated binds the
 * labels and render fills them from the JSON. The direction angles stay hidden until the details
 * link is tapped. The note text is fetched by key and shown only when it is not empty.
 */
package com.torrotia.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torrotia.C;
import com.torrotia.R;
import com.torrotia.util.Strings;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultEntryFragment extends Fragment {

  private Context context = null;

  private JSONObject entry = null;
  private TextView timeLabel = null;
  private TextView titleLabel = null;
  private TextView brightnessTextLabel = null;
  private TextView brightnessNumberLabel = null;
  private TextView durationLabel = null;
  private TextView startDirTextLabel = null;
  private TextView startDirLabel = null;
  private TextView endDirTextLabel = null;
  private TextView endDirLabel = null;
  private TextView detailsLink = null;
  private TextView elevLabel = null;
  private RemindButtonFragment remindButton = null;
  private TextView note = null;
  private View divider = null;

  /**
   * The "#.#" pattern keeps at most one decimal and drops a trailing zero, so 2.34 becomes "2.3"
   * and 3.0 becomes "3".
   */
  private DecimalFormat singleDecPlace = new DecimalFormat("#.#");

  private Drawable dimLabel = null;
  private Drawable brightLabel = null;
  /**
   * Only render reads this, so it must be set before the view is created to have any effect.
   */
  private boolean showDivider = true;

  /**
   * Leaves entry null, so onViewCreated stops after storing the context and the layout stays as
   * inflated, with nothing filled in.
   */
  public ResultEntryFragment() { }

  public ResultEntryFragment(JSONObject entry) { this.entry = entry; }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    context = view.getContext();
    if (entry == null) return;
    timeLabel = view.findViewById(R.id.resultEntryTime);
    titleLabel = view.findViewById(R.id.resultEntryTitle);
    brightnessTextLabel = view.findViewById(R.id.resultEntryBrightnessText);
    brightnessNumberLabel = view.findViewById(R.id.resultEntryBrightnessNumber);
    durationLabel = view.findViewById(R.id.resultEntryDuration);
    startDirTextLabel = view.findViewById(R.id.resultEntryStartDirText);
    startDirLabel = view.findViewById(R.id.resultEntryStartDir);
    endDirTextLabel = view.findViewById(R.id.resultEntryEndDirText);
    endDirLabel = view.findViewById(R.id.resultEntryEndDir);
    detailsLink = view.findViewById(R.id.resultEntryDetailsLink);
    elevLabel = view.findViewById(R.id.resultEntryElevation);
    // The reminder button is a child fragment declared in this fragment's layout, so it is found
    // through the child fragment manager rather than by view id.
    remindButton = (RemindButtonFragment) getChildFragmentManager().findFragmentById(R.id.remindButton);
    note = view.findViewById(R.id.resultEntryNote);
    note.setMovementMethod(LinkMovementMethod.getInstance());
    divider = view.findViewById(R.id.resultSeparatorLine);
    // The angle labels start hidden; OnDetailsClick reveals them.
    startDirLabel.setVisibility(View.GONE);
    endDirLabel.setVisibility(View.GONE);
    dimLabel = context.getDrawable(R.drawable.label_dim);
    brightLabel = context.getDrawable(R.drawable.label_bright);
    detailsLink.setOnClickListener(new OnDetailsClick());
    // render reads every JSON field before it sets any label, so a missing or mistyped field
    // leaves all labels as inflated. The exception is only logged.
    try {
      render();
    } catch (Exception e) {
      Log.e(C.TAG, "Error rendering entry: ", e);
    }
  }

  public void setShowDivider(boolean showDivider) {
    this.showDivider = showDivider;
  }

  private void render() throws JSONException {
    JSONObject start = entry.getJSONObject(C.API_START);
    String name = entry.getString(C.API_NAME);
    String startTime = start.getString(C.API_TIME);
    String startDate = start.getString(C.API_DATE);
    // This epoch is in seconds; setReminder multiplies it by 1000.
    long startEpoch = start.getLong(C.API_EPOCH);
    String title = entry.getString(C.API_TITLE);
    String brightnessText = entry.getString(C.API_BRIGHTNESS_TEXT);
    double brightness = entry.getDouble(C.API_BRIGHTNESS);
    String brightnessFormatted = singleDecPlace.format(brightness);
    int duration = entry.getInt(C.API_DURATION);
    String startDirWord = entry.getString(C.API_START_DIR_TEXT);
    int startDirAngle = entry.getInt(C.API_START_DIR);
    String endDirWord = entry.getString(C.API_END_DIR_TEXT);
    int endDirAngle = entry.getInt(C.API_END_DIR);
    int startElev = entry.getInt(C.API_START_ELEV);
    int maxElev = entry.getInt(C.API_MAX_ELEV);
    int endElev = entry.getInt(C.API_END_ELEV);

    String timeMessage = context.getString(R.string.result_entry_time, startTime, startDate);
    String durationMsg = context.getString(R.string.result_entry_duration, duration);
    String startDirMsg = context.getString(R.string.angle_format, startDirAngle + "");
    String endDirMsg = context.getString(R.string.angle_format, endDirAngle + "");
    String elevMsg = context.getString(R.string.result_entry_elevation, startElev, maxElev, endElev);

    timeLabel.setText(timeMessage);
    titleLabel.setText(title);
    brightnessTextLabel.setText(brightnessText);
    // The bright background is used only when the text equals C.BRIGHT exactly; any other value,
    // including one that differs only in case, gets the dim background.
    brightnessTextLabel.setBackground(brightnessText.equals(C.BRIGHT) ? brightLabel : dimLabel);
    brightnessNumberLabel.setText("(" + brightnessFormatted + ")");
    durationLabel.setText(durationMsg);
    startDirTextLabel.setText(startDirWord);
    startDirLabel.setText("(" + startDirMsg + ")");
    endDirTextLabel.setText(endDirWord);
    endDirLabel.setText("(" + endDirMsg + ")");
    elevLabel.setText(elevMsg);

    // Hands the pass start to the child button, so a later tap can compute its lead time from it.
    remindButton.setReminder(startEpoch);

    // fetch note
    String noteKey = "note_" + name;
    Strings.get(noteKey, new Strings.Callback() {
      @Override
      public void onSuccess(String noteStr) {
        if (noteStr.isEmpty()) return;
        note.setText(Html.fromHtml(noteStr));
        note.setVisibility(View.VISIBLE);
      }
    });

    // ResultFragment turns this off for the last entry of each group.
    divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_resultentry, container, false);
  }

  /**
   * A one-time reveal: it shows both angle labels and hides the link itself, so the link cannot be
   * tapped again.
   */
  class OnDetailsClick implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      startDirLabel.setVisibility(View.VISIBLE);
      endDirLabel.setVisibility(View.VISIBLE);
      v.setVisibility(View.GONE); // turn off button
    }
  }
}
