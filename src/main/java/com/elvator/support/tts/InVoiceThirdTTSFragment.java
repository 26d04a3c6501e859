/*
 * Lists the settings of a third-party text-to-speech engine (engine, speed, volume, pitch and, for
 * the Google engine only, a voice) and opens a chooser for each row when clicked. Each row's
 * cmdStrId picks the branch in onCmdItemClicked, and its cmdDes carries the current value that the
 * number pickers start from. A chosen value is saved through InVoicePreference, then
 * Fusion.syncForceTTS speaks a confirmation and the list refreshes or the sub-list goes back.
 * While the user browses or adjusts, speakSample builds a tagged string and sends it to the chosen
 * engine so each option is heard before it is saved.
 */
package com.elvator.support.tts;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SpeakManager;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.app.NumberPickDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InVoiceThirdTTSFragment extends CommonListFragment {
    private final InVoicePreference inVoicePreference;
    private final List<TextToSpeech.EngineInfo> engineInfos;
    /**
     * Lives only between a voice-row click and enterVoicesFragment, which reads its voices and
     * shuts it down.
     */
    private TextToSpeech textToSpeech;

    public InVoiceThirdTTSFragment(CommonListActivity parentActivity, InVoicePreference inVoicePreference, List<TextToSpeech.EngineInfo> engineInfos) {
        super(parentActivity);
        this.inVoicePreference = inVoicePreference;
        this.engineInfos = engineInfos;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // Shows the engine's label; if no entry in engineInfos has the stored package name, the
        // raw name itself is shown.
        String name = inVoicePreference.getThirdTtsName();
        String label = name;
        for (int i = 0; i < engineInfos.size(); i++) {
            TextToSpeech.EngineInfo engineInfo = engineInfos.get(i);
            if (TextUtils.equals(engineInfo.name, name)) {
                label = engineInfo.label;
                break;
            }
        }
        // Ids 0 to 4 are the cmdStrId values onCmdItemClicked switches on; id 4 is added second so
        // the voice row sits under the engine row.
        listItems.add(new CmdListItem(0, mActivity.getString(R.string.pronunciation_role), label));
        // The voice row appears only when the stored engine package is exactly
        // com.google.android.tts.
        if(TextUtils.equals("com.google.android.tts", name)){
            listItems.add(new CmdListItem(4, mActivity.getString(R.string.pronunciation_voice), inVoicePreference.getThirdTtsVoiceName()));
        }

        // Values are stored as ints and shown as strings here; the picker cases parse cmdDes back
        // with Integer.parseInt.
        listItems.add(new CmdListItem(1, mActivity.getString(R.string.pronunciation_speed), String.valueOf(inVoicePreference.getThirdTtsSpeed())));
        listItems.add(new CmdListItem(2, mActivity.getString(R.string.read_screen_volume), String.valueOf(inVoicePreference.getThirdTtsVolume())));
        listItems.add(new CmdListItem(3, mActivity.getString(R.string.read_screen_tone), String.valueOf(inVoicePreference.getThirdTtsPitch())));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.voice_settings_inte);
    }

    @Override
    public void onCmdItemClicked(CmdListItem commandItem) {
        // Stays null for cases 0 and 4, which navigate to a sub-list instead of showing a picker.
        Dialog dialog = null;
        switch (commandItem.cmdStrId) {
            case 0:
                // In the engine sub-list each item's id is its index in engineInfos, so a click
                // maps straight back to an EngineInfo.
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<ListItem> listItems) {
                        for (int i = 0; i < engineInfos.size(); i++) {
                            final TextToSpeech.EngineInfo engineInfo = engineInfos.get(i);
                            listItems.add(new CmdListItem(i, engineInfo.label) {
                                @JSONField(serialize = false)
                                @Override
                                protected String getSpeakString() {
                                    // Announcing the row plays its label through that engine at
                                    // the saved speed, volume and pitch, and returns an empty
                                    // string in place of the row's own text.
                                    speakSample(engineInfo.name, null, null, null, engineInfo.label);
                                    return "";
                                }

                                @Override
                                public boolean isClickable() {
                                    return false;
                                }
                            });
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.voice_library_selec);
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem commandItem) {
                        // cmdStrId was set to the loop index i above, so it indexes engineInfos
                        // directly.
                        TextToSpeech.EngineInfo engineInfo = engineInfos.get(commandItem.cmdStrId);
                        // Saving the engine also switches the in-voice engine to ThirdVoice.
                        inVoicePreference.setInVoiceEngine(InVoiceEngine.ThirdVoice, engineInfo.name);
                        Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
                        mActivity.back();
                    }
                });
                break;
            case 1:
                // Speed runs from 0 to the preference's maximum; the current value in cmdDes seeds
                // the picker and is appended to its title.
                dialog = new NumberPickDialog(mActivity, mActivity.getString(R.string.please_set_the_pron) + commandItem.cmdDes,
                        0, inVoicePreference.getMaxThirdTtsSpeed(), Integer.parseInt(commandItem.cmdDes),
                        new NumberPickDialog.onNumberPickListener() {
                            @Override
                            public void onResult(int value) {
                                inVoicePreference.setThirdTtsSpeed(value);
                                Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
                                refreshFragment();
                            }
                        }) {
                    // Each step plays the sample at the picked speed, and speakSample speaks that
                    // number before the sample text.
                    @Override
                    protected void promptValue(String value) {
                        speakSample(null, value, null, null, null);
                    }
                };
                break;
            case 2:
                // Volume runs from 1 to 10, while pitch below runs from 0 to 10.
                dialog = new NumberPickDialog(mActivity, mActivity.getString(R.string.please_set_the_read) + commandItem.cmdDes,
                        1, 10, Integer.parseInt(commandItem.cmdDes),
                        new NumberPickDialog.onNumberPickListener() {
                            @Override
                            public void onResult(int value) {
                                inVoicePreference.setThirdTtsVolume(value);
                                Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
                                refreshFragment();
                            }
                        }) {
                    @Override
                    protected void promptValue(String value) {
                        speakSample(null, null, value, null, null);
                    }
                };
                break;
            case 3:
                dialog = new NumberPickDialog(mActivity, mActivity.getString(R.string.please_set_the_scre) + commandItem.cmdDes,
                        0, 10, Integer.parseInt(commandItem.cmdDes),
                        new NumberPickDialog.onNumberPickListener() {
                            @Override
                            public void onResult(int value) {
                                inVoicePreference.setThirdTtsPitch(value);
                                Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
                                refreshFragment();
                            }
                        }) {
                    @Override
                    protected void promptValue(String value) {
                        speakSample(null, null, null, value, null);
                    }
                };
                break;
            case 4: {
                // Voices can be read only once the engine has initialised, so a new TextToSpeech
                // is bound to the stored engine package and the list opens from its init callback;
                // if initialisation fails, nothing opens.
                textToSpeech = new TextToSpeech(mActivity, status -> {
                    if (status == TextToSpeech.SUCCESS) {
                        // post runs enterVoicesFragment through the list view's message queue
                        // rather than inside the init callback.
                        mActivity.mListView.post(this::enterVoicesFragment);
                    }
                }, inVoicePreference.getThirdTtsName());

                break;
            }
        }
        if (dialog != null) dialog.show();
    }

    private void enterVoicesFragment() {
        Locale systemLocale = Locale.getDefault();
        // The voice set is read before shutdown so the engine is released before the sub-list
        // opens; it may be null, which fillListView checks.
        Set<Voice> voiceSet = textToSpeech.getVoices();
        textToSpeech.shutdown();
        mActivity.enter(new CommonListFragment(mActivity) {
            // Maps a few Korean voice ids to display names; any other id, and null or empty input,
            // come back unchanged.
            private String getThirdTtsVoiceName(String voiceName){
                if (!TextUtils.isEmpty(voiceName)) {
                    switch (voiceName) {
                        case "ko-KR-language":
                            return "야니";
                        case "ko-kr-x-ism-local":
                            return "은혜";
                        case "ko-kr-x-kob-local":
                            return "혜련";
                        case "ko-kr-x-kod-local":
                            return "성국";
                        case "ko-kr-x-koc-local":
                            return "민석";
                        default:
                            return voiceName;
                    }
                }
                return voiceName;
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                if (voiceSet != null) {
                    int index = 0;
                    for (Voice voice : voiceSet) {
                        // Keeps only offline voices whose language matches the system locale's
                        // language, ignoring country, so a ko-KR voice matches a ko system locale.
                        if (!voice.isNetworkConnectionRequired() &&
                                systemLocale.getLanguage().equals(voice.getLocale().getLanguage())) {
                            String voiceName = voice.getName();
                            String thirdTtsVoiceName = getThirdTtsVoiceName(voiceName);
                            // index counts only kept voices, so ids stay consecutive; getItem
                            // shows the display name, while onCmdItemClicked saves cmdStr as the
                            // voice.
                            listItems.add(new CmdListItem(index, voiceName) {
                                @JSONField(serialize = false)
                                @Override
                                protected String getSpeakString() {
                                    // The sample is played with this voice id and speaks the
                                    // voice's display name.
                                    speakSample(null, voiceName, null, null, null, thirdTtsVoiceName);
                                    return "";
                                }

                                @Override
                                protected String getItem() {
                                    return thirdTtsVoiceName;
                                }

                                @Override
                                public boolean isClickable() {
                                    return false;
                                }
                            });
                            index++;
                        }
                    }
                }
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.tts_voice_select_w);
            }

            @Override
            public void onCmdItemClicked(CmdListItem commandItem) {
                inVoicePreference.setThirdTtsVoice(commandItem.cmdStr);
                Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
                mActivity.back();
            }
        });
    }

    /**
     * Overload without a voice argument, so the saved voice is used.
     */
    private void speakSample(String pkgName, String speed, String volume, String pitch, String text) {
        speakSample(pkgName, null, speed, volume, pitch, text);
    }

    /**
     * Every null or empty argument falls back to the saved preference, and an empty text falls
     * back to the test sentence.
     */
    private void speakSample(String pkgName, String voiceName, String speed, String volume, String pitch, String text) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(pkgName)) {
            pkgName = inVoicePreference.getThirdTtsName();
        }
        if (TextUtils.isEmpty(voiceName)) {
            voiceName = inVoicePreference.getThirdTtsVoice();
        }
        // The value being adjusted is spoken before the sample text
        String changedValue;
        if (TextUtils.isEmpty(speed)) {
            speed = String.valueOf(inVoicePreference.getThirdTtsSpeed());
            changedValue = null;
        } else {
            changedValue = speed;
        }
        if (TextUtils.isEmpty(volume)) {
            volume = String.valueOf(inVoicePreference.getThirdTtsVolume());
        }else {
            changedValue = volume;
        }

        if (TextUtils.isEmpty(pitch)) {
            pitch = String.valueOf(inVoicePreference.getThirdTtsPitch());
        }else {
            changedValue = pitch;
        }
        if (TextUtils.isEmpty(text)) {
            text = mActivity.getString(R.string.speek_test_text);
        }

        // With speed 5 being changed, volume 7, pitch 5 and no voice, the string is
        // "[s5][v7][t5]5，" followed by the test text.
        sb.append("[s").append(speed).append("]");
        sb.append("[v").append(volume).append("]");
        sb.append("[t").append(pitch).append("]");
        if (!TextUtils.isEmpty(voiceName)) {
            sb.append("[r").append(voiceName).append("]");
        }
        if(changedValue != null){
            sb.append(changedValue).append("，");
        }
        sb.append(text);
        // Sends the tagged text to the package chosen above, which may be an engine being
        // previewed rather than the saved one.
        SpeakManager.getInstance().speakTo(pkgName, sb.toString(), 2, null);
    }
}
