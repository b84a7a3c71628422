/*
 * Connects Nextpeer's tournaments to the client's fun-game hooks. makeClient initializes Nextpeer
 * with a listener that reports each tournament's start and end to the FunGameEventsListener, using
 * the tournament uuid as the match id. It then returns an enabled FunGameClient whose start,
 * finish and forfeit each call Nextpeer directly.
 */
package co.prilanex.android.extensions;

import android.content.Context;
import android.util.Log;

import co.prilanex.android.client.FunGameClient;
import co.prilanex.android.client.FunGameEventsListener;
import co.prilanex.android.client.FunGameExtension;

import com.nextpeer.android.Nextpeer;
import com.nextpeer.android.NextpeerListener;
import com.nextpeer.android.NextpeerTournamentEndData;
import com.nextpeer.android.NextpeerTournamentStartData;

/**
 * Fun matches over Nextpeer: a fun match is a Nextpeer tournament, under the tournament's id.
 */
public class NextpeerExtension extends FunGameExtension {
    static final String TAG = "PrilaNexNextpeer";

    /**
     * Held from construction until makeClient passes it to Nextpeer.initialize.
     */
    private String _gameKey;

    public NextpeerExtension(String gameKey) {
        _gameKey = gameKey;
    }

    @Override
    public FunGameClient makeClient(Context context, final FunGameEventsListener listener, final boolean verbose) {
        // Nextpeer is initialized again on each makeClient call, each time with a listener tied to
        // that call's listener and verbose flag.
        Nextpeer.initialize(context, _gameKey, new NextpeerListener() {
            @Override
            public void onTournamentStart(NextpeerTournamentStartData startData) {
                if (verbose)
                    Log.d(TAG, "Tournament started: " + startData.tournamentUuid);
                listener.onFunGameStarted(startData.tournamentUuid);
            }

            @Override
            public void onTournamentEnd(NextpeerTournamentEndData endData) {
                if (verbose)
                    Log.d(TAG, "Tournament ended: " + endData.tournamentUuid);
                listener.onFunGameFinished(endData.tournamentUuid);
            }
        });

        return new FunGameClient() {
            @Override
            public boolean enabled() {
                // Overrides the base client's false, which tells the client that fun matches are
                // available.
                return true;
            }

            @Override
            public void start() {
                Nextpeer.launch();
            }

            @Override
            public void finish(int score) {
                // Ends the current controlled tournament with the reported score.
                Nextpeer.reportControlledTournamentOverWithScore(score);
            }

            @Override
            public void forfeit() {
                Nextpeer.reportForfeitForCurrentTournament();
            }
        };
    }
}
