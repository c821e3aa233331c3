/*
 * Uploads a user's profile image and thumbnail and stores the resulting image URL. It first asks
 * the backend for an upload URL, then posts both files there as a multipart form. The response
 * body becomes the final URL, which is written to the matching local User. The UploadResponse
 * carrying that URL is then emitted. Everything runs on the IO scheduler, and a failure in any
 * step goes to onError.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.PurchaseRequest;
import com.valneza.api.rpc.registration.nano.RegistrationProto.UploadResponse;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.data.MediaTypes;
import com.valneza.data.model.realm.User;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;

import io.realm.Realm;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class UpdateProfileImageRequest extends BaseRequest {

    /**
     * Id of the local User whose photo path is updated after the upload.
     */
    final long userId;
    final File profileFile;
    final File thumbFile;

    @Override
    public void call(Object o) {
        upload((Subscriber) o);
    }

    public UpdateProfileImageRequest(long userId, File profileFile, File thumbFile) {
        this.userId = userId;
        this.profileFile = profileFile;
        this.thumbFile = thumbFile;
    }

    public static Observable<UploadResponse> create(long userId, File profileFile, File thumbFile) {
        return Observable.create(new UpdateProfileImageRequest(userId, profileFile, thumbFile))
                .subscribeOn(Schedulers.io());
    }

    public void upload(Subscriber<? super UploadResponse> subscriber) {
        try {
            // The upload URL must be fetched first, because the POST below is sent to it.
            final UploadResponse response = AsyncCalls.query(client -> fetch(client));
            MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
            // The profile part is sent as JPEG and the thumbnail as WEBP; each uses its field name
            // as its file name.
            RequestBody requestBody = builder
                    .addFormDataPart("profile", "profile", RequestBody.create(MediaTypes.jpeg, profileFile))
                    .addFormDataPart("thumb", "thumb", RequestBody.create(MediaTypes.webp, thumbFile))
                    .build();
            Request request = new Request.Builder()
                    .url(response.url)
                    .post(requestBody)
                    .build();

            OkHttpClient client = new OkHttpClient();
            // Blocks the current thread until the server answers; create places this work on the
            // IO scheduler.
            Response uploadResponse = client.newCall(request).execute();
            // Any status outside 2xx becomes an IOException. Example: a 500 gives "Upload failed:
            // 500".
            if (!uploadResponse.isSuccessful()) {
                throw new IOException("Upload failed: " + uploadResponse.code());
            }

            ResponseBody body = uploadResponse.body();
            // The upload URL in the response is replaced by the body text, and that text is what
            // gets saved and emitted.
            response.url = body.string();

            // save the url
            RealmTransactions.execute(realm -> saveImageUrl(response, realm));

            subscriber.onNext(response);
            subscriber.onCompleted();

        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    private static UploadResponse fetch(CallClient client) {
        return client.getUploadUrl(new PurchaseRequest());
    }

    private void saveImageUrl(UploadResponse response, Realm realm) {
        // If no User with this id is stored, the URL is not saved but is still emitted.
        User user = realm.where(User.class).equalTo("id", userId).findFirst();
        if (user != null) {
            user.setPhotoPath(response.url);
        }
    }

}
