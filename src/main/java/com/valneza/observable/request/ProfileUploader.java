/*
 * Registers a profile in two steps. First it sends an UploadRequest, built from the session key,
 * the location and the user details, through AsyncCalls.queryContext. Then, if the reply carries
 * an upload URL, it posts the profile and thumbnail pictures there as a multipart form. The body
 * of a successful upload is stored in result.data.photo.body, and result.data is what subscribers
 * receive. Everything runs on the io scheduler.
 */
package com.valneza.observable.request;

import android.text.TextUtils;

import com.valneza.backend.proto.client.Requests.RequestContext;
import com.valneza.backend.proto.ranking.messages.RankingData.AvatarResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.LocationResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpResult;
import com.valneza.backend.proto.ranking.messages.RankingData.UploadRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.UploadResult;
import com.valneza.data.MediaTypes;
import com.valneza.data.model.type.Gender;
import com.valneza.util.rpc.AsyncCalls;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;
import org.threeten.bp.LocalDate;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ProfileUploader extends ProtoRequest {
	/**
	 * Filled in the constructor, and each subscription sends this same object.
	 */
	private UploadRequest request = new UploadRequest();
	private final File profileFile;
	private final File thumbFile;

	public static Observable<SignUpResult>create(String key, LocationResponse location, AvatarResponse info, Gender gender, String name, String email, String statusMessage, LocalDate date, File profileFile, File thumbFile) {
		return Observable.create(new ProfileUploader(key, location, info, gender, name, email, statusMessage, date, profileFile, thumbFile))
				.subscribeOn(Schedulers.io());
	}

	public ProfileUploader(
			String key, LocationResponse location, AvatarResponse info, Gender gender,
			String name, String email, String statusMessage, LocalDate date,
			File profileFile, File thumbFile) {

		request.sessionKey = key;
		request.location = location;

		CallInfo callInfo = new CallInfo();
		// The ordinal is the constant's position in Gender, so reordering that enum changes the
		// number sent.
		callInfo.gender = gender.ordinal();
		callInfo.name = name;
		// The device's current language code, such as "en", read when the uploader is built.
		callInfo.language = Locale.getDefault().getLanguage();
		callInfo.email = email;
		callInfo.statusMessage = statusMessage;
		// LocalDate.toString gives the ISO-8601 year-month-day form.
		callInfo.birthDate = date.toString();

		// Without coordinate info, the longitude, latitude and address fields keep their defaults.
		if(info != null) {
			callInfo.longitude = info.longitude;
			callInfo.latitude = info.latitude;
			callInfo.address = info.address;
		}
		request.callInfo = callInfo;
		this.profileFile = profileFile;
		this.thumbFile = thumbFile;
		// True only when both files are given and exist on disk; for example, an existing profile
		// file with a null thumb gives false.
		request.hasFiles = profileFile != null && profileFile.exists()
				&& thumbFile != null && thumbFile.exists();
	}

	@Override 
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super SignUpResult> subscriber) {
		try {
			final UploadResult result = AsyncCalls.queryContext(this::fetch);
			// An upload failure ends the subscriber with the error instead of result.data.
			try {
				// The server returns an upload URL when it expects the picture files.
				if (!TextUtils.isEmpty(result.url)) {
					OkHttpClient client = new OkHttpClient();
					RequestBody formBody = new MultipartBuilder()
							.type(MultipartBuilder.FORM)
							.addFormDataPart("profile", "profile",
									RequestBody.create(MediaTypes.jpeg, profileFile))
							.addFormDataPart("thumb", "thumb",
									RequestBody.create(MediaTypes.webp, thumbFile))
							.build();
					Request uploader = new Request.Builder()
							.url(result.url)
							.post(formBody)
							.build();
					Response response = client.newCall(uploader).execute();
					if (!response.isSuccessful()) {
						throw new IOException("Upload failed: " + response.code());
					}
					// The upload response body is read once here and overwrites the photo body
					// from the first reply.
					result.data.photo.body = response.body().string();
					Timber.d(response.toString());
				}
			} catch (Exception ex) {
				subscriber.onError(ex);
				return;
			}

			subscriber.onNext(result.data);
			subscriber.onCompleted();
		} catch (Exception ex) {
			// A failure of the first server call.
			subscriber.onError(ex);
		}
	}

	private UploadResult fetch(RequestContext context) {
		return context.upload(request);
	}
}
