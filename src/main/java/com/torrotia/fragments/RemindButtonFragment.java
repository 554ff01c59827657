/*
 * Lets the user set a reminder alarm for one upcoming pass. The owning fragment stores the pass
 * start with setReminder. A tap on the button then picks a lead time, sets an alarm through
 * AlarmBroadcastReceiver and confirms it with an alert.
 */
package com.torrotia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torrotia.R;
import com.torrotia.alarm.AlarmBroadcastReceiver;
import com.torrotia.util.Analytics;
import com.torrotia.util.Window;

public class RemindButtonFragment extends Fragment {

  /**
   * These are 10 and 30 minutes in milliseconds, the two lead times a reminder can use.
   */
  private static final int MINS_10 = 600000;
  private static final int MINS_30 = 1800000;

  private Context context = null;
  /**
   * Stays 0 until setReminder runs, so a tap before then always reports the time as already past.
   */
  private long timeEpochMs = 0;
  private String reminderTitle = "";

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    context = view.getContext();
    Button button = view.findViewById(R.id.remindButton);
    button.setOnClickListener(new OnClickListener());
    reminderTitle = context.getString(R.string.reminder_title);
  }

  public void setReminder(long timeEpochSec) {
    timeEpochMs = timeEpochSec * 1000;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_remindbutton, container, false);
  }

  class OnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      long now = System.currentTimeMillis();
      if (now > timeEpochMs) { // sighting already expired
        Window.alert(context.getString(R.string.reminder_alreadypast));
      } else {
        // Picks the longest lead time that still lies in the future. A start 45 minutes away gives
        // 30, so the alarm fires in 15 minutes. A start 20 minutes away gives 10, so the alarm
        // fires in 10 minutes. A start 5 minutes away gives 0, so the alarm fires at the start and
        // the "now" texts are used. A start exactly 30 minutes away fails the strict test and gets
        // 10.
        int remindBeforeMs = timeEpochMs > now + MINS_30 ? MINS_30 :
            timeEpochMs > now + MINS_10 ? MINS_10 : 0;
        long timeFromNowMs = timeEpochMs - remindBeforeMs - now;
        int minutesBefore = remindBeforeMs / (60 * 1000);
        String msgNow = context.getString(R.string.reminder_msg_now);
        String message = minutesBefore > 0 ?
                context.getString(R.string.reminder_msg_before, minutesBefore) : msgNow;
        AlarmBroadcastReceiver.setAlarm(context, timeFromNowMs, reminderTitle, message);

        String alertNow = context.getString(R.string.reminder_ok_now);
        Window.alert(minutesBefore > 0 ?
                context.getString(R.string.reminder_ok_before, minutesBefore) : alertNow);
        Analytics.logEvent("setReminder_new");
      }
    }
  }
}
