/*
 * Hosts a statistics screen with two tabs that swap a performance pie report and a year line
 * report inside one container. onClose shows the layout, starts on the pie report and highlights
 * its tab; onClick builds the chosen report into the container and drops the reference to the
 * other.
 */
package app.statistics;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

/**
 * 
 * Statistics screen switching between the performance pie report and the year line report.
 *
 */
public class StatisticsActivity extends BaseScreen {
    
    @Override
    public final void onClose() {
        rootView = showLayout(R.layout.statistic);
        // showLayout can return null, and then no views, listeners or report are set up.
        if (rootView != null) {
            reportContainer = (ViewGroup)rootView.findViewById(R.id.report_container);
            performanceReport = new PerformanceReport(activity, reportContainer);
            setClickListeners(R.id.ok, R.id.pie_report, R.id.line_report);
            tabIcons[0] = (ImageView)rootView.findViewById(R.id.pie_report);
            tabIcons[1] = (ImageView)rootView.findViewById(R.id.line_report);
            tabIcons[0].setBackground(makeGradient(0xFFFFC107, Color.TRANSPARENT));
        } 
    }
    private final ImageView[] tabIcons = new ImageView[2];
    @Override
    public final void onClick(View v) {
        if(screenId != -1) {
            int id = v.getId();
            if (id == R.id.ok) {
                onClose();
            } else if (id == R.id.pie_report) {
                yearReport = null;
                // Clicking the tab already showing leaves the views alone because its report is
                // still set; a switch builds a fresh report, since the other branch nulled that
                // reference when leaving it.
                if(performanceReport == null) {
                    performanceReport = new PerformanceReport(activity, reportContainer);
                }
                tabIcons[0].setBackground(makeGradient(0xFFFFC107, Color.TRANSPARENT));
                tabIcons[1].setBackground(makeGradient(0xFFBDBDBD, Color.TRANSPARENT));
            } else if (id == R.id.line_report) {
                performanceReport = null;
                if(yearReport == null) {
                    yearReport = new YearReport(activity, reportContainer);    
                }
                tabIcons[0].setBackground(makeGradient(0xFFBDBDBD, Color.TRANSPARENT));
                tabIcons[1].setBackground(makeGradient(0xFFFFC107, Color.TRANSPARENT));
            }
        }
    }
    private ViewGroup reportContainer;
    private YearReport yearReport;
    private PerformanceReport performanceReport;
}
