/*
 * Checks that a train favourite saved with FavoriteStop.add shows in the favourites list as "from
 * to to" and, when tapped, opens TrainActivity with its operator as the title and its trip as
 * text.
 */
package com.calretro.busquerysystemwdc;

import static com.calretro.busquerysystemwdc.RouteStopActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.calretro.busquerysystemwdc.recentinfo.FavoriteStop;
import com.calretro.busquerysystemwdc.traininfo.TrainActivity;

@RunWith(RobolectricTestRunner.class)
public class TrainActivityTest {

    @Test
    public void aTrainFavouriteOpensTheStandInWithItsTrip() throws Exception {
        MainActivity main = MainActivityTest.start();
        // as a favourites backup brings it: "TRA|from@to@train number#departure", its language
        FavoriteStop.add("Work", "TRA|Taipei@Hsinchu@152#08:10", "En");
        main.findViewById(R.id.btnMainFavoriteStop).performClick();
        ArrivalTimeActivity favourites = Robolectric.buildActivity(ArrivalTimeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Running the main looper's tasks gives the list laid-out children, which getChildAt(0)
        // needs, unlike an adapter's getView.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) favourites.findViewById(R.id.lvShowInfoDetaiInfo);
        assertEquals("Taipei to Hsinchu", text(rows.getChildAt(0), R.id.tvAdaptorArrivalBusRouteNameColorHead));
        shadowOf(rows).performItemClick(0);

        TrainActivity train = Robolectric.buildActivity(TrainActivity.class, shadowOf(favourites).getNextStartedActivity()).setup().get();
        assertEquals("TRA", train.getActionBar().getTitle());
        assertEquals("Taipei to Hsinchu\nTrainNo 152\n\nTrain timetables are not available in this version.", text(train.getWindow().getDecorView(), R.id.tvTrainTrip));
    }
}
