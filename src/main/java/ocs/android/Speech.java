package ocs.android;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

import ocs.core.Contact;
import ocs.core.Conversation;

/**
 * Speaks received messages. The engine is created on demand and shut down after a period without
 * speech.
 */
public class Speech implements TextToSpeech.OnInitListener {
    private App app;
    /** The text-to-speech engine used to speak received messages. */
    private TextToSpeech tts;
    /** Utterance to speak when the TTS has initialized. */
    private String pendingUtterance;
    /**
     * Indicates that the {@link #tts} is ready to receive more messages. Set in
     * {@link #onInit(int)}.
     */
    private boolean isAvailable;
    /** Parameters for speech engine utterances. */
    private HashMap<String, String> params;
    private Contact lastSpeaker;
    /** If last speech is more milliseconds in the past, speaker will be announced again. */
    private int REPEAT_SPEAKER_THRESHOLD = 5000;
    private long lastSpeech;
    /** Runnable that releases the speech engine after a timeout. */
    private Release release;
    /**
     * How long after an utterance the speech engine is released, in milliseconds.
     * See {@link #release}.
     */
    private int RELEASE_TIMEOUT = 15000;

    Speech(App app) {
        isAvailable = false;
        release = new Release();
        params = new HashMap<String, String>();
        // Use the notification stream.
        params.put("streamType", String.valueOf(AudioManager.STREAM_NOTIFICATION));
        this.app = app;
    }

    /**
     * Called when engine start-up finishes. On failure the engine is dropped so that the next
     * speak() creates a new one. The pending utterance is cleared in both cases.
     */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            isAvailable = true;
            if (pendingUtterance != null) {
                speak(pendingUtterance);
            }
        } else {
            tts = null;
            app.log("Text to speech is not available (" + status + ")");
        }
        pendingUtterance = null;
    }

    void speak(Conversation.ReceivedMessage msg) {
        // Construct the speech.
        StringBuilder utterance = new StringBuilder();
        String text = msg.getText();
        long now = System.currentTimeMillis();
        // The sender is announced when they change or when more than REPEAT_SPEAKER_THRESHOLD ms
        // have passed since the last message. lastSpeech is updated for every message.
        if (!msg.getSender().equals(lastSpeaker)
                || lastSpeech <= now - REPEAT_SPEAKER_THRESHOLD) {
            lastSpeaker = msg.getSender();
            String name = msg.getSender().getName();

            // Only use the first name.
            int space = name.indexOf(' ');
            // A name that starts with a space is kept whole.
            if (space > 0) {
                name = name.substring(0, space);
            }
            utterance.append(name);
            utterance.append(" ");

            // Ending with question mark being the best we can do at the moment.
            if (text.endsWith("?")) {
                utterance.append(app.getString(R.string.conversation_asks));
            } else {
                utterance.append(app.getString(R.string.conversation_says));
            }
            utterance.append(" - ");
        }
        lastSpeech = now;
        utterance.append(Smiley.textifySmileys(text, " , ", app));
        speak(utterance.toString());
    }

    /**
     * Speak the specified utterance.
     * 
     * @param utterance The text to speak.
     */
    void speak(String utterance) {
        // No speech engine at the moment? Fire it up.
        if (tts == null) {
            // A new engine is not usable until onInit() reports success.
            isAvailable = false;
            tts = new TextToSpeech(app, this);
        }

        if (!isAvailable) {
            app.log("TTS not available yet - keeping pending utterance");
            if (pendingUtterance == null) {
                pendingUtterance = utterance;
            } else {
                // If the speech engine is slow to start up and there have been multiple
                // messages, all those messages get queued in the pending utterance. Add a
                // little pause so the messages won't sound like a single message.
                pendingUtterance = pendingUtterance + " , " + utterance;
            }
        } else {
            if (tts.speak(utterance, TextToSpeech.QUEUE_ADD, params) != TextToSpeech.SUCCESS) {
                app.log("TTS failed");
            }
        }

        // Release the speech engine after a while.
        app.postDelayed(release, RELEASE_TIMEOUT);
    }

    /** Runnable to shut down the TTS engine. See {@link #speak(String)}. */
    private class Release implements Runnable {
        public void run() {
            // Clearing tts makes the next speak() recreate the engine.
            if (tts != null) {
                app.log("TTS timeout shutdown");
                tts.shutdown();
                tts = null;
            }
        }
    }

}
