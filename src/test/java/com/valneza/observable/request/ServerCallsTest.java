/*
 * Drives the app's request factories against the inherited local backend and checks both the
 * server's answers and what they leave in Realm and in preferences. The signUp helper clears the
 * local store, signs a new key up and saves the session, and from then on AsyncCalls attaches its
 * token to every call. SecondUser acts as a second account on its own channel to place calls, buy
 * hearts and rate calls. await, error and code turn each Observable into a blocking result, into
 * its failure, or into that failure's gRPC status code.
 */
package com.valneza.observable.request;

import android.content.Intent;
import android.support.v4.util.Pair;
import android.util.Base64;

import com.oldroid.inapp.v3.Purchase;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.valneza.App;
import com.valneza.backend.proto.catalog.messages.Catalog.RankingSearch;
import com.valneza.backend.proto.ranking.messages.RankingData.LocationResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.PhotoEntry;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingUser;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpResult;
import com.valneza.api.rpc.user.nano.UserProto.UserListQuery;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.data.model.realm.User;
import com.valneza.data.model.type.Gender;
import com.valneza.proto.api.call.model.CallProto.CallCallbacks;
import com.valneza.proto.api.call.model.CallProto.Review;
import com.valneza.proto.api.call.model.CallProto.ReviewRequest;
import com.valneza.service.ValnezaPipeline;
import com.valneza.testing.LocalServer;
import com.valneza.testing.SecondUser;
import com.valneza.testing.ServerTestBase;
import com.valneza.util.AvatarLoader;
import com.valneza.util.ErrorMessages;
import com.valneza.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.threeten.bp.LocalDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import io.grpc.Status;
import io.realm.Realm;
import rx.Observable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The request classes against the backend stand-in, over the app's real channel (server_host /
 * server_port) and the photo endpoint (photo_base_url): each emits the server's answer with its
 * local effects done. The server runs on the app's ports, so test classes must not run in
 * parallel.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest extends ServerTestBase {

    private final App app = (App) RuntimeEnvironment.getApplication();

    private static <T> T await(Observable<T> request) {
        // single() blocks until completion and throws if the Observable emits nothing or more than
        // once; a runtime error such as StatusRuntimeException is rethrown unwrapped.
        return request.toBlocking().single();
    }

    private static Throwable error(Observable<?> request) {
        try {
            request.toBlocking().single();
        } catch (RuntimeException e) {
            return e;
        }
        // This line is reached only when a call that was expected to fail emitted a value.
        throw new AssertionError("the call succeeded");
    }

    private static Status.Code code(Observable<?> request) {
        // fromThrowable searches the cause chain for a gRPC status, and any other failure yields
        // UNKNOWN.
        return Status.fromThrowable(error(request)).getCode();
    }

    private File photo(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is "picture " followed by the name, so a download can be compared byte
            // for byte with the file that was sent.
            out.write(("picture " + name).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private byte[] download(String path) throws IOException {
        // Fetches the photo from the URL that AvatarLoader gives for the path and returns only the
        // body bytes.
        return new OkHttpClient().newCall(new Request.Builder().url(AvatarLoader.getPhotoUrl(app, path)).build())
                .execute().body().bytes();
    }

    /** A new user through the app's sign-up calls, signed in as SetupProfileActivity does it. */
    private SignUpResult signUp(String key, String name) {
        LocalServer.clearLocalStore();
        // A sign-in with a key the server has never seen has to fail with NOT_FOUND, which is the
        // same answer LocalServer.signIn takes as its cue to sign up.
        assertEquals(Status.Code.NOT_FOUND, code(RequestLoader.create(new LocationResponse(), "device", key)));
        SignUpResult result = await(ProfileUploader.create(key, new LocationResponse(), null, Gender.FEMALE, name,
                "device", "0", LocalDate.of(1995, 5, 5), null, null));
        // Saving the session makes AsyncCalls attach this user's token, so every later call in the
        // test runs as this user.
        app.repository.saveSession(result.accessToken, new User(result.user), result.friends);
        return result;
    }

    private static CounterRecord credits() {
        // The credit balance is the CounterRecord whose item is 1; findFirst gives null if no such
        // record has been stored.
        return Realm.getDefaultInstance().where(CounterRecord.class).equalTo("item", 1).findFirst();
    }

    @Test
    public void aNewKeySignsUpWithItsPhotoThenSignsIn() throws IOException {
        // Before sign-up, the key is first confirmed to be unknown to the server.
        assertEquals(Status.Code.NOT_FOUND, code(RequestLoader.create(new LocationResponse(), "device-1", "key-new")));
        File profile = photo("profile");
        SignUpResult created = await(ProfileUploader.create("key-new", new LocationResponse(), null, Gender.MALE,
                "Minho", "device-1", "2", LocalDate.of(1990, 1, 2), profile, photo("thumb")));
        assertEquals("Minho", created.user.name);
        // The photo the server serves has to equal the bytes of the file sent as the profile
        // photo, not those of the thumbnail.
        assertArrayEquals(("picture profile").getBytes(StandardCharsets.UTF_8), download(created.photo.body));

        // Signing in again with the same key has to return the same user with the uploaded photo
        // path and a fresh access token.
        SignUpResult again = await(RequestLoader.create(new LocationResponse(), "device-1", "key-new"));
        assertEquals(created.user.id, again.user.id);
        assertEquals(created.photo.body, again.user.photoPath);
        assertNotEquals(created.accessToken, again.accessToken);
        // a photo that the upload server refuses fails the sign-up
        assertEquals(Status.Code.NOT_FOUND, code(RequestLoader.create(new LocationResponse(), "device-2", "key-refused")));
        // While uploads fail, a sign-up that carries a photo has to fail; the finally block turns
        // uploads back on so that later steps run normally, even when error throws because the
        // call succeeded.
        server.setUploadsFailing(true);
        try {
            error(ProfileUploader.create("key-refused", new LocationResponse(), null, Gender.MALE,
                    "Jisoo", "device-2", "2", LocalDate.of(1990, 1, 2), profile, photo("thumb")));
        } finally {
            server.setUploadsFailing(false);
        }
        // a key that never went through signUp has no sign-up to finish
        assertEquals(Status.Code.NOT_FOUND, code(ProfileUploader.create("key-unknown", null, null, Gender.MALE,
                "Minho", "device-1", "2", LocalDate.of(1990, 1, 2), null, null)));
    }

    @Test
    public void attendancePurchasesAndPacksKeepTheBalances() {
        signUp("key-store", "Yuna");
        // The first sync after sign-up is expected to grant 4 credits and store them locally, and
        // a second sync is refused with ALREADY_EXISTS.
        assertEquals(4, await(ItemSyncRequest.create()).count);
        assertEquals(4, credits().getCount());
        assertEquals(Status.Code.ALREADY_EXISTS, code(ItemSyncRequest.create()));

        // With no points yet, buying the m.4 pack is refused with RESOURCE_EXHAUSTED.
        assertEquals(Status.Code.RESOURCE_EXHAUSTED, code(RecordSaver.create(app, "m.4")));
        assertEquals(50, await(PurchaseSaver.create(app, new Purchase("h.50", "order-1", "token"))).point);
        assertEquals(50, PrefsHelper.getPoint(app));
        // Spending the 50 points on m.50 leaves 0 points, and the pack's count of 14 is 10 above
        // the 4 credits held before; both the CounterRecord and the stored points follow the
        // server's answer.
        Pair<Integer, PhotoEntry> pack = await(RecordSaver.create(app, "m.50"));
        assertEquals(0, (int) pack.first);
        assertEquals(14, pack.second.count);
        assertEquals(14, credits().getCount());
        assertEquals(0, PrefsHelper.getPoint(app));
    }

    @Test
    public void usersRankingsAndReviewsAreListed() {
        long me = signUp("key-lists", "Mina").user.id;
        // try-with-resources closes the second account, which shuts down its channel.
        try (SecondUser caller = SecondUser.signIn(server.port(), "key-caller", "Jun", 1)) {
            // The caller needs hearts before it can place paid calls; it then calls this user
            // twice and rates the calls 4 and 5.
            caller.buyHearts("h.50");
            String first = caller.call(me, false).callId;
            String second = caller.call(me, false).callId;
            caller.review(first, 4);
            caller.review(second, 5);

            UserListQuery men = new UserListQuery();
            // The listing filtered on gender 1 has to include the caller, who signed in with
            // gender 1, and every listed user's gender has to equal Gender.MALE.ordinal().
            men.gender = 1;
            men.continent = -1;
            List<User> users = await(UserListRequest.create(men));
            assertTrue(users.stream().anyMatch(user -> user.getId() == caller.user.id));
            assertTrue(users.stream().allMatch(user -> user.getGender() == Gender.MALE.ordinal()));

            RankingRequest weekly = new RankingRequest();
            weekly.type = -1;
            RankingInfo ranking = await(RankingLoader.create(weekly));
            RankingSearch search = new RankingSearch();
            search.userId = me;
            search.type = -1;
            RankingUser mine = await(RankingEntryLoader.create(search)).user;
            assertEquals(10, mine.score);
            // ranking is 1-based, so this user has to sit at index ranking - 1 of the ranking
            // list.
            assertEquals(me, ranking.users[mine.ranking - 1].callInfo.id);

            ReviewRequest page = new ReviewRequest();
            page.userId = me;
            List<Review> reviews = await(ListSourceLoader.create(page));
            // The newest entry comes first: the second call's rate of 5 comes before the first
            // call's 4.
            assertEquals(5, reviews.get(0).rate);
            assertEquals(caller.user.id, reviews.get(0).call.id);
            // Passing the newest entry's createdAt as lastCreated asks for the page after that
            // entry, which holds only the older rate.
            page.lastCreated = reviews.get(0).createdAt;
            List<Review> older = await(ListSourceLoader.create(page));
            assertEquals(1, older.size());
            assertEquals(4, older.get(0).rate);
        }
    }

    @Test
    public void aFailedCallReachesTheScreenAsItsStatus() {
        signUp("key-errors", "Sora");
        // The server refuses this name, and ErrorMessages receives a function of the failure's
        // Status, here one that decodes its Base64 description; the text it returns is what the
        // test expects to reach the screen.
        Throwable refused = error(NamedLoader.create(0, "Admin7"));
        assertEquals("not allowed: admin", ErrorMessages.getMessage(app, refused, status ->
                "not allowed: " + new String(Base64.decode(status.getDescription(), Base64.DEFAULT))));

        // Replacing the token with one the server never issued keeps the user, but the next call
        // then has to fail with UNAUTHENTICATED.
        app.repository.saveSession("stale-token", app.repository.getUser(), null);
        assertEquals(Status.Code.UNAUTHENTICATED, code(DefaultRequest.create()));
    }

    @Test
    public void thePipeDeliversASecondUsersCall() throws Exception {
        long me = signUp("key-pipe", "Hana").user.id;
        // The app's pipeline service is created and started before the second user calls, so that
        // the push for the call can reach the app.
        ServiceController<ValnezaPipeline> pipeline = Robolectric.buildService(ValnezaPipeline.class).create().startCommand(0, 1);
        try (SecondUser friend = SecondUser.signIn(server.port(), "key-friend", "Joon", 1)) {
            friend.buyHearts("h.50");
            String callId = friend.call(me, false).callId;
            Intent ring = null;
            // Polls up to 200 times at 50 ms intervals, about 10 seconds, for a started service
            // intent that carries a pipe extra; any started service without that extra is dropped.
            for (int i = 0; i < 200 && ring == null; i++) {
                Thread.sleep(50);
                ring = shadowOf(app).getNextStartedService();
                ring = ring != null && ring.hasExtra("pipe") ? ring : null;
            }
            // If no such intent arrived in time, ring is still null here and the test fails with a
            // NullPointerException.
            CallCallbacks call = CallCallbacks.parseFrom(ring.getByteArrayExtra("pipe"));
            assertEquals(callId, call.id);
            assertEquals(friend.user.id, call.callInfo.caller.id);
        } finally {
            // Destroying the service in finally stops it even when the wait or an assertion fails.
            pipeline.destroy();
        }
    }
}
