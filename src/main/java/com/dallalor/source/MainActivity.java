/*
 * Hosts the Flutter UI and connects native services to its engine: configureFlutterEngine sets up
 * Firebase and comScore analytics, a native-call method channel, an analytics platform view and
 * the video player plugin. The shared player in AppState is stopped, and its Syncbak session
 * ended, both when the user backs out and when the activity stops. Startup time is reported once,
 * on the first post-resume. Picture-in-picture changes go to the video player manager whenever one
 * exists.
 */
package com.dallalor.source;

import support.AnalyticsViewFactory;
import support.AppState;
import support.NativeCallsHandler;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import io.flutter.plugin.common.MethodChannel;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.streaming.StreamingAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.news.dallalor.QuickPlayAnalyticsManager;

import config.ConfigHolder;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;

import com.news.dallalor.FlutterVideoPlayerPlugin;
import com.news.dallalor.VideoPlayerManager;

public class MainActivity extends FlutterActivity {
	private Context appContext;
	private Activity activity;
	private FirebaseAnalytics analytics;

	public static ConfigHolder sharedConfig;
	/**
	 * Static, so other classes can read the title set from resources in configureFlutterEngine
	 * without holding this activity.
	 */
	public static String appTitle;
	/**
	 * Per instance, so a recreated activity starts at false and records startup time again.
	 */
	private boolean startupTimeRecorded;

	/** The app's startup time is recorded once, when the host activity is first shown. */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (!startupTimeRecorded) {
			startupTimeRecorded = true;
			QuickPlayAnalyticsManager.Companion.getOrCreate(getApplication()).recordStartupTime();
		}
	}

	@Override
	public void onBackPressed() {
		// Without a player there is no playback or session to close, so only the default back
		// handling runs.
		if (AppState.player != null) {
			StreamingAnalytics streamingAnalytics = AppState.getStreamingAnalytics();
			if (streamingAnalytics != null) {
				// Back press reports a pause, while onStop reports the end of the stream.
				streamingAnalytics.notifyPause();
			}
			AppState.player.stop();
			AppState.getSyncbakApiHelper().stopSession();

		}
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		if (AppState.player != null) {
			StreamingAnalytics streamingAnalytics = AppState.getStreamingAnalytics();
			if (streamingAnalytics != null) {
				streamingAnalytics.notifyEnd();
			}
			AppState.player.stop();
			AppState.getSyncbakApiHelper().stopSession();


		}
		// Playback and the session are closed before the framework stop runs.
		super.onStop();
	}

	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);
		// Initialize Firebase Analytics.
		analytics = FirebaseAnalytics.getInstance(this);
		// Marks the launch time the startup time is measured from.
		QuickPlayAnalyticsManager.Companion.getOrCreate(getApplication()).initialize();
		appContext = this;
		this.activity = activity;
		// Dart code must open a channel with exactly this name to reach NativeCallsHandler.
		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.dallalor.source/nativeCalls")
				.setMethodCallHandler(new NativeCallsHandler(this));

		// Set up the comScore account
		PublisherConfiguration publisherConfiguration = new PublisherConfiguration.Builder()
				.publisherId("YOUR_COMSCORE_PUBLISHER_ID")
				.build();
		// The publisher client is configured before Analytics.start, which is the order comScore
		// requires.
		Analytics.getConfiguration().addClient(publisherConfiguration);
		Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20500);
		Analytics.start(this);

		appTitle = appContext.getResources().getString(R.string.app_title);
		appContext.getResources().getString(R.string.adUnit);

		// Register the platform view factory
		flutterEngine.getPlatformViewsController()
				.getRegistry()
				.registerViewFactory("<platform-view-type>", new AnalyticsViewFactory(analytics));

		// The video player plugin: the "flutter_video_player" channel and its platform view.
		flutterEngine.getPlugins().add(new FlutterVideoPlayerPlugin());
	}

	/** The players follow this activity into and out of picture-in-picture. */
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		// Null when no player manager has been created, so the change is then ignored.
		VideoPlayerManager manager = VideoPlayerManager.Companion.getInstance();
		if (manager != null) {
			manager.onPipModeChanged(isInPictureInPictureMode);
		}
	}
}
