package com.brivofen.android.ottplayer.controller;

import android.app.ActivityManager;
import android.content.Context;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivofen.android.ottplayer.HandleClockEvent;
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.analytics.AnalyticsManager;
import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DeviceSettingsChannel;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;

/**
 * Класът предоставя възможност за работа с информацията, нужна за определяне на поведението и конфигурацията на канал, част от списъка
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class BaseChannelController {

    /** Listener notified when channels without saved settings are received. */
    public interface HasNewChannelsListener{
        void onNewChannels();
    }

    private ChannelItem channel;
    private DefaultSettings defaultSettings;
    // Seconds added to a show's start time to pick its thumbnail.
    private static final int THUMBNAIL_TIME_OFFSET = 240;
    // Seconds subtracted from the live timestamp for its thumbnail.
    private static final int THUMBNAIL_TIME_OFFSET_LIVE = 10;
    private int currentSelectedChannelIndex = 0;
    private int lastPlayedChannelIndex = 0;
    // Milliseconds, five minutes. It is compared with ServerTimeHelper.getCurrentTime.
    public static final long DEFAULT_TEMPORARY_UNLOCK_PERIOD = 300000 ;

    private static final String _TEMP_UNLOCK_KEY = "temp_unlock";

    private String vodToLoadChannelID;

    private Long unlockChannelPeriod = DEFAULT_TEMPORARY_UNLOCK_PERIOD;
    private HasNewChannelsListener newChannelsListener;

    // Both positions start at 1, not 0.
    private int channelCategoryPosition = 1;
    private int categoryPosition = 1;

    private Map<String, ChannelCategoryWrapper> categories = new HashMap<>();

    public DefaultSettings getDefaultSettings() {
        return defaultSettings;
    }

    public void setDefaultSettings(DefaultSettings defaultSettings) {
        this.defaultSettings = defaultSettings;
    }

    public int getChannelCategoryPosition() {
        return channelCategoryPosition;
    }

    public void setChannelCategoryPosition(int channelCategoryPosition) {
        this.channelCategoryPosition = channelCategoryPosition;
    }

    public int getCategoryPosition() {
        return categoryPosition;
    }

    public void setCategoryPosition(int categoryPosition) {
        this.categoryPosition = categoryPosition;
    }

    public void setUnlockChannelPeriod(Long unlockChannelPeriod) {
        this.unlockChannelPeriod = unlockChannelPeriod;
    }

    /**
     * The list. do not save this list by access in getter/setter!!!
     */
    private ArrayList<ChannelItem> channelsList = new ArrayList<>();

    /**
     * The Temp unlocked channels. system channels, not settings
     */
    private Map<String, Long> temporaryUnlockedChannels = new HashMap<>(); // channelID : time of unlocking

    public BaseChannelController(){
        getTempUnlockChannelsMapFromPreffs();
    }



    /**
     * Утвърждава списъка с категории
     * @param categories
     */
    public void onCategoriesReceived(Map<String, ChannelCategoryWrapper> categories) {
        // The entries are copied into the controller's own map, so later changes to the passed map
        // do not affect it.
        this.categories.clear();
        this.categories.putAll(categories);
    }

    /**
     * Връща списъка с категории
     * @return List
     */
    public List<ChannelCategoryWrapper> getCategories(){
        List<ChannelCategoryWrapper> list = new ArrayList<>();
        list.addAll(categories.values());
        if(!list.isEmpty()) {
            // Category ids must be numeric strings; parseInt throws NumberFormatException
            // otherwise. The sort is by numeric id, ascending.
            Collections.sort(list, (c0, c1) -> Integer.parseInt(c0.getCategoryId()) - Integer.parseInt(c1.getCategoryId()));
        }
        return list;
    }

    /**
     * Връща индекса на канала по идентификатор
     * @param id
     * @return int
     */
    public int getChannelIndexByID(String id) {
        for(ChannelItem item : channelsList) {
            if(item.getId().equals(id)){
                return channelsList.indexOf(item);
            }
        }
        return -1;
    }

    public int getChannelPositionByCategory(long category, int channelNumber){
        List<ChannelItem> categoryChannels = getChannelsByCategory(category);
        for(ChannelItem channel : categoryChannels){
            if(channel.getChannelNumber() == channelNumber && channel.isVisible()) {
                // The 1-based position counts hidden channels of the category too, since the
                // search list is not filtered. 0 means not found or not visible.
                return categoryChannels.indexOf(channel) + 1;
            }
        }
        return 0;
    }

    /**
     * Взима категорията на канала по позиция в списъка
     * @param position
     * @return long
     */
    public long getChannelCategoryId(int position) {
        if(channelsList.isEmpty() || position >= channelsList.size())
            return 0;
        return channelsList.get(position).getCategory();
    }

    public int getApproximateIndex(int number, long category){
        ArrayList<Integer> channels = new ArrayList<>();
        List<ChannelItem> categoryChannels = getChannelsByCategory(category);
        for(ChannelItem item : categoryChannels) {
            if(item.isVisible()) {
                channels.add(item.getChannelNumber());
            }
        }
        int channelNumber = 0;
        // Keeps the last visible number in list order that is not above the requested one. The
        // result is an index into the visible numbers of the category, not into channelsList.
        // Example: [3, 7, 12] and 10 give 7, so index 1. With none small enough the value stays 0,
        // and indexOf returns -1 unless a channel is numbered 0.
        for(int channel : channels){ // избира номера на канал с възможно най - близък вариант
            if(channel <= number)
                channelNumber = channel;
        }
        return channels.indexOf(channelNumber);
    }

    /**
     * Взима канала по идентификатор
     * @param id
     * @return ChannelItem
     */
    public ChannelItem getChannelItemByID(String id) {
        for(ChannelItem channelItem : channelsList){
            if(channelItem.getId().equals(id))
                return channelItem;
        }

        // Unlike getChannelById, an unknown id falls back to the first channel. It returns null
        // only for an empty list.
        return channelsList.isEmpty() ? null : channelsList.get(0);
    }

    /**
     * Взима идентификатора на канала, за който трябва да се зареди запис
     * @return String
     */
    public String getVodToLoadChannelID() {
        return vodToLoadChannelID;
    }

    /**
     * Настройва идентификатора на канала, за който трябва да се зареди запис
     * @param vodToLoadChannelID
     */
    public void setVodToLoadChannelID(String vodToLoadChannelID) {
        this.vodToLoadChannelID = vodToLoadChannelID;
    }


    /**
     * Взима позиция на канала в списъка
     * @return индекс в списък int
     */
    public int getCurrentSelectedChannelIndex() {
        return currentSelectedChannelIndex;
    }

    /**
     * Взима текущия канал
     * @return текущ канал ChannelItem
     */
    @Nullable
    public ChannelItem getCurrentChannel() {

        if(channelsList.isEmpty() || channelsList.size() <= currentSelectedChannelIndex)
            return null;

        return channelsList.get(currentSelectedChannelIndex);
    }


    /**
     * Взима индекса на предходно пуснатия канал
     * @return
     */
    public int getLastPlayedChannelIndex() {

        return lastPlayedChannelIndex;
    }


    /**
     * Задава индекса на избрания канал и запомня предходния
     * @param currentSelectedChannelIndex
     */
    public void setCurrentSelectedChannelIndex (int currentSelectedChannelIndex) {
        // The previous index becomes the last played one even when the same index is set again,
        // which makes both equal.
        this.lastPlayedChannelIndex= this.currentSelectedChannelIndex;
        this.currentSelectedChannelIndex = currentSelectedChannelIndex;
    }


    /**
     * Взима списъка с канали
     * @return ArrayList<ChannelItem>
     */
    public ArrayList<ChannelItem> getChannelsList() {

        // The live list is returned, not a copy, so callers' changes affect the controller
        // directly.
        return channelsList;
    }

    public ArrayList<com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem> getDeviceSettingsChannelList(boolean allChanges) {
        if(channelsList == null) return null;
        ArrayList<com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem> list = new ArrayList<>();
        for(ChannelItem item : channelsList) {
            DeviceSettingsChannel deviceChannel = DeviceSettingsChannel.getDeviceSettingsChannelFromChannel(item, allChanges);
            // временно отключените канали се записват като заключени
            boolean isLocked = isTemporaryUnlocked(item.getId()) ? true : item.isLocked();
            ChannelSettings channelSettings = new ChannelSettings(item.isVisible(), isLocked, item.isTimeShiftAllowed(), item.getChannelNumber() );
            list.add(new com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem(deviceChannel, channelSettings));

        }
        return list;
    }

    public ArrayList<ChannelItem>getChannelList(){
        return channelsList;
    }


    /**
     * Взима канала за да се зареди
     * @return ChannelItem
     */
    public ChannelItem getChannel() {
        return channel;
    }


    /**
     * Настройва да се зареди канал
     * @param channel
     */
    public void setChannel(ChannelItem channel) {
        this.channel = channel;
    }

    /**
     * Настройва слушателя на новите канали
     * @param newChannelsListener
     */
    public void setOnNewChannelsListener(HasNewChannelsListener newChannelsListener){
        this.newChannelsListener = newChannelsListener;
    }


    /**
     * Прилага настройките по канали към списъка с канали от сървъра.
     * @param channelSettings ChannelSettings
     */
    public void updateChannelSettings(ArrayList<Channel> allChannels,
                                             Map<String, ChannelSettings> channelSettings, List<DeviceSettingsChannelItem> channelSettingsList) {

        if((channelSettings != null && !channelSettings.isEmpty()) ||
                (channelSettingsList != null && !channelSettingsList.isEmpty())) { // има ли настройки по канали
            // When both sources are present, the settings map takes precedence over the device
            // settings list. With neither, every channel gets default settings in server order.
            if (channelSettings != null && !channelSettings.isEmpty()) {
                updateChannelItemList(allChannels, channelSettings);
            } else {
                updateDeviceChannelItemList(allChannels, channelSettingsList);
            }
        } else {
            // няма никакви настройки по канали
            fillChannelListWithDefaultSettings(allChannels);
        }
    }


    /**
     * Връща глобалните настройки по подразбиране
     */
    public void restoreGlobalSettings() {
        setDefaultPin(); // ресет на ПИН кода
        setUnlockChannelPeriod(DEFAULT_TEMPORARY_UNLOCK_PERIOD);
        clockInMenu();
        SharedPreferencesHelper.getAppPrefs().edit().putString("current_timezone", "Europe/Sofia").apply();
        defaultSubsAudioVideo();
    }

    /**
     * Връща всички настройки по подразбиране и изчиства данните на приложението
     * @param context
     */
    public void restoreAllSettings(Context context) {

        ARestService.WrapperCallback<ChannelsResponse> wrapperCallback = new ARestService.WrapperCallback<ChannelsResponse>() {
            @Override
            public void success(ChannelsResponse result) {
                ArrayList<Channel> channels = new ArrayList<>(result.getData().values());
                // An empty server response means nothing at all is restored.
                if(channels.isEmpty())
                    return;
                fillChannelListWithDefaultSettings(channels);
                setDefaultPin(); // ресет на ПИН кода
                defaultSubsAudioVideo();
                setUnlockChannelPeriod(DEFAULT_TEMPORARY_UNLOCK_PERIOD);
                clockInMenu();
                SettingsHelper.saveSettingsOnServer(new ARestService.WrapperCallback<Object>() {
                    @Override
                    public void success(Object result) {
                        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData(); // ResetApp
                    }

                    @Override
                    public void failure(Call call, Throwable t) {

                    }
                });

            }

            @Override
            public void failure(Call call, Throwable t) { }
        };

        MHApi.getInstance().getAvailableChannels(wrapperCallback);
    }

    /**
     * Restores the all channels settings.
     * @param id the id
     */
    public void restoreChannelSettings (Long id)  {
        ARestService.WrapperCallback<ChannelsResponse> wrapperCallback = new ARestService.WrapperCallback<ChannelsResponse>() {
            @Override
            public void success(ChannelsResponse result) {

                ArrayList<Channel> allAvaliableChannels = new ArrayList<>(result.getData().values());
                // The current items are copied before channelsList is cleared, because each reset
                // branch rebuilds channelsList from this copy.
                ArrayList<ChannelItem> channelItemList = ((ArrayList<ChannelItem>)channelsList.clone());
                List<Channel> updatedChannelList = getUpdatedChannelList(allAvaliableChannels);
                channelsList.clear();
                // id is a Long and is unboxed here. 5 resets the order, 6 resets visibility, and
                // any other value resets locks. The order and lock branches keep only channels the
                // server still returns. The visibility branch keeps every local channel.
                if(id == 5) { // Reset channel order
                    reorder(updatedChannelList, channelItemList);
                } else if(id == 6) { // Reset channel visibility
                    changeVisibility(channelItemList);
                } else { // Reset Channel lock
                    changeLockState(updatedChannelList, channelItemList);
                }

                SettingsHelper.saveSettingsOnServer();
            }

            @Override
            public void failure(Call call, Throwable t) { }
        };
        MHApi.getInstance().getAvailableChannels(wrapperCallback);
    }


    /**
     * Restores the individual channel settings (subtitles, audio, video).
     * @param id the id
     */
    public void restoreIndividualSettings (Long id)  {
        ARestService.WrapperCallback<ChannelsResponse> wrapperCallback = new ARestService.WrapperCallback<ChannelsResponse>() {
            @Override
            public void success(ChannelsResponse result) {

                ArrayList<Channel> allAvaliableChannels = new ArrayList<>(result.getData().values());

                List<Channel> updatedChannelList = getUpdatedChannelList(allAvaliableChannels);
                if(id == 10) { // Reset channel subtitles
                    changeChannelSubs(updatedChannelList);
                } else if(id == 11) { // Reset audio
                    changeChannelAudio(updatedChannelList);
                } else { // HD/SD video
                    changeChannelVideo();
                }
                EventBus.getDefault().post(new DefaultSettingsChangedEvent());
                MHApi.getInstance().saveGlobalSettings(defaultSettings);
                SettingsHelper.saveSettingsOnServer();
            }

            @Override
            public void failure(Call call, Throwable t) { }
        };
        MHApi.getInstance().getAvailableChannels(wrapperCallback);
    }

    private void changeChannelSubs(List<Channel> channelsList) {
        for(Channel channel: channelsList) {
            for(ChannelItem itemChannel : this.channelsList) {
                if(channel.getId().equals(itemChannel.getId())) {
                    itemChannel.setAreSubtitlesChangedByUser(false);
                    itemChannel.setSubtitles(channel.getSubtitles());
                }
            }
        }
    }

    private void changeChannelAudio(List<Channel> channelsList) {
        for(Channel channel: channelsList) {
            for(ChannelItem itemChannel: this.channelsList) {
                if(channel.getId().equals(itemChannel.getId())) {
                    itemChannel.setAudioIsChangedByUser(false);
                    itemChannel.setAudio(channel.getAudio());
                }
            }
        }
    }

    private void changeChannelVideo() {
        for(ChannelItem itemChannel: channelsList) {
            itemChannel.setVideoIsChanedByUser(false);
            itemChannel.setResolution("auto");
        }
    }

    private void reorder(List<Channel> allAvaliableChannels, ArrayList<ChannelItem> channelItemList) {
        // Numbers follow server order and advance for every server channel, even one missing
        // locally, so gaps can appear. Example: server A, B, C with B missing locally gives A = 1
        // and C = 3.
        int channelNumber = 1;
        for(Channel channel : allAvaliableChannels) {
            for(ChannelItem channelItem : channelItemList) {
                if(channel.getId().equals(channelItem.getId())) {
                    channelItem.setChannelNumber(channelNumber);
                    channelsList.add(channelItem);
                }
            }
            channelNumber ++;
        }
    }

    private void changeVisibility(ArrayList<ChannelItem> channelItemList) {
        for(ChannelItem channelItem : channelItemList) {
            channelItem.setVisible(true);
            channelsList.add(channelItem);
        }
    }

    private void changeLockState(List<Channel> allAvailableChannels, ArrayList<ChannelItem> channelItemList) {
        for(ChannelItem channelItem : channelItemList) {
            for(Channel channel : allAvailableChannels) {
                if(channel.getId().equals(channelItem.getId())) {
                    channelItem.setLocked(channel.isLocked());
                    channelsList.add(channelItem);
                }
            }
        }
    }

    /**
     * Resets the PIN of all channels to the default one
     */
    private void setDefaultPin() {

        // The request is asynchronous. The default pin reaches the channels and the cloud only
        // when the callback runs, not before this method returns.
        MHApi.getInstance().getUserPin(new ARestService.WrapperCallback<ChannelDefaultPinWrapper>() {
            @Override
            public void success(ChannelDefaultPinWrapper result) {
                String pin = result.getData().getDefaultPin();
                updateGlobalChannelPin(pin); // apply defaultPin on all channels
                GlobalChannelSettings globalChannelPin = new GlobalChannelSettings(pin);
                MHApi.getInstance().saveUserPin(globalChannelPin);  // we should save the pin in the cloud database;
            }

            @Override
            public void failure(Call call, Throwable t) { }
        });
    }

    private void defaultSubsAudioVideo() {
        // Requires setDefaultSettings to have been called; a null defaultSettings fails here.
        defaultSettings.setAudio("und");
        defaultSettings.setVideo("und");
        defaultSettings.setSubtitles("und");
        MHApi.getInstance().saveGlobalSettings(defaultSettings);
    }

    private void clockInMenu() {
        isClockAlwaysOn = false;
        EventBus.getDefault().post(new HandleClockEvent(0));
    }

    /**
     * Взима обновеният списък с канали от сървъра и задава за всеки канал настройки по подразбиране
     */
    private void fillChannelListWithDefaultSettings(List<Channel> allChannels) {
        // A null or empty server list returns early and leaves the current channel list untouched.
        if(allChannels == null || allChannels.isEmpty())
            return;
        channelsList.clear();

        List<Channel> updatedChannelList = getUpdatedChannelList(allChannels);

        // Channel numbers start at 1 and follow server order.
        int counter = 1;
        ChannelItem channelItem;
        for (Channel channel: updatedChannelList) {
            channelItem = new ChannelItem(channel, counter);
            channel.setResolution("auto");
            channelsList.add(channelItem);
            counter++;
        }
    }


    /**
     * Създава списъка с канали, като прилага настройките по канали, зададени от потребителя
     * @param allChannels   списък с канали от сървъра
     * @param channelSettings  настройките по канали настройени от потребителя
     */
    private void updateChannelItemList(List<Channel> allChannels, Map<String, ChannelSettings> channelSettings) {

        List<Channel> updatedChannelList = getUpdatedChannelList(allChannels);

        ArrayList<ChannelItem> itemList = new ArrayList<>();
        List<ChannelItem> channelsReceivedFromBackend = new ArrayList<>();
        ChannelSettings settings;
        for (Channel channel: updatedChannelList) {
            // A channel without saved settings counts as new and goes after the saved ones. The
            // listener fires once per new channel, not once per update. Saved entries for channels
            // the server no longer returns are dropped.
            settings = channelSettings.get(channel.getId());
            ChannelItem channelItem = new ChannelItem(channel, settings);

            if(settings == null) {
                channelItem.setResolution("auto");
                channelsReceivedFromBackend.add(channelItem);
                if(newChannelsListener != null) {
                    newChannelsListener.onNewChannels();
                }
            }else{
                itemList.add(channelItem);
            }
        }
        fillChannelList(itemList, channelsReceivedFromBackend);
    }

    /**
     * Обновява списъка с текущите канали с новите канали от сървъра
     * @param allChannels   списък с канали от сървъра
     * @param currentChannels  текущите канали с настройките на потребителя
     */
    private void updateChannelItemList(List<Channel> allChannels, List<ChannelItem> currentChannels) {

        List<Channel> updatedChannelList = getUpdatedChannelList(allChannels);

        ChannelItem channelItem;
        ArrayList<ChannelItem> oldItems = new ArrayList<>(); // list with old channels found in new list
        List<ChannelItem> channelsReceivedFromBackend = new ArrayList<>();

        for (Channel channel: updatedChannelList) { // check all new channels from backend in the current list
            int oldIndex = -1;
            for(ChannelItem item : currentChannels) {
                if(channel.getId().equals(item.getId())){
                    // Only channels the server still returns are kept. The existing item is reused
                    // with its settings, and the first id match wins.
                    oldIndex = currentChannels.indexOf(item);
                    oldItems.add(item);
                    break;
                }
            }
            if(oldIndex == -1){ // item not found in old
                channel.setResolution("auto");
                channelItem = new ChannelItem(channel, null);
                channelsReceivedFromBackend.add(channelItem);
                if(newChannelsListener != null) {
                    newChannelsListener.onNewChannels();
                }
            }
        }
        fillChannelList(oldItems, channelsReceivedFromBackend);
    }

    private void updateDeviceChannelItemList(List<Channel> allChannels, List<DeviceSettingsChannelItem> currentChannels) {

        List<Channel> updatedChannelList = getUpdatedChannelList(allChannels);

        ChannelItem channelItem;
        ArrayList<ChannelItem> oldItems = new ArrayList<>(); // list with old channels found in new list
        List<ChannelItem> channelsReceivedFromBackend = new ArrayList<>();

        for (Channel channel: updatedChannelList) { // check all new channels from backend in the saved device settings
            int oldIndex = -1;
            for(DeviceSettingsChannelItem item : currentChannels) {
                if(channel.getId().equals(item.getChannelInfo().getId())){
                    oldIndex = currentChannels.indexOf(item);
                    // The saved channel info is merged with the server copy, and the user-changed
                    // flags are copied below so choices the user made survive the merge.
                    Channel updatedChannel = Channel.Companion.update(item.getChannelInfo(), channel);
                    channelItem = new ChannelItem(updatedChannel, item.getChannelSettings());

                    channelItem.setAudioIsChangedByUser(item.getChannelInfo().getAudioIsChangedByUser());
                    channelItem.setAreSubtitlesChangedByUser(item.getChannelInfo().getSubtitlesAreChangedByUser());
                    channelItem.setVideoIsChanedByUser(item.getChannelInfo().getResolutionIsChangedByUser());

                    oldItems.add(channelItem);
                    break;
                }
            }
            if(oldIndex == -1){ // item not found in old
                channel.setResolution("auto");
                channelItem = new ChannelItem(channel, null);
                channelsReceivedFromBackend.add(channelItem);
                if(newChannelsListener != null) {
                    newChannelsListener.onNewChannels();
                }
            }
        }
        fillChannelList(oldItems, channelsReceivedFromBackend);
    }


    /**
     * Попълва списъка с каналите с настройки и добавя новите канали от сървъра.
     * @param oldList списък с канали с настройки
     * @param newList списък с нови канали получени от сървъра
     */
    private void fillChannelList(ArrayList<ChannelItem> oldList, List<ChannelItem> newList) {

        // Saved channels are ordered by their stored numbers, then renumbered 1..n so gaps close.
        // Example: numbers 2, 5, 9 become 1, 2, 3. This must happen before the new items are
        // inserted, because each insertion renumbers only from its own index.
        Collections.sort(oldList, (channel1, channel2) -> Integer.compare(channel1.getChannelNumber(), channel2.getChannelNumber()));
        channelsList.clear();

        channelsList.addAll(oldList);

        updateChannelNumbersWithStartPositionAt(0);

        addNewChannelsFromBackend(newList);
    }

    private void addNewChannelsFromBackend(List<ChannelItem> newList) {
        if(newList == null || newList.isEmpty()) return; // nothing to add

        List<ChannelItem> sortedChannelItems = getSortedChannelItems(); // sortedChannelItems

        // Each new channel is inserted right after the existing channel with the closest smaller
        // position, or at the front when none is smaller. Example: existing positions 1, 4, 8 and
        // a new position 5 put the new item after the one with position 4.
        for(ChannelItem newChannelItem : newList){
            int newChannelPosition = newChannelItem.getPosition() ;
            int closestCurrentIndexWithSmallerPosition = findClosestSmallerWithPositionItem(sortedChannelItems, newChannelPosition,0, sortedChannelItems.size()-1);

            int newPositionIndex = 0;
            if(closestCurrentIndexWithSmallerPosition >= 0){
                ChannelItem closestSmallerWithPosition = sortedChannelItems.get(closestCurrentIndexWithSmallerPosition);
                newPositionIndex = channelsList.indexOf(closestSmallerWithPosition) + 1;
            }

            channelsList.add(newPositionIndex, newChannelItem);

            // Only the items from the insertion point onward need renumbering, because the earlier
            // ones keep their index. The sorted copy is rebuilt next so that later new items can
            // anchor on this one.
            updateChannelNumbersWithStartPositionAt(newPositionIndex);
            // refresh sorted items as new is added
            sortedChannelItems = getSortedChannelItems();
        }
    }

    /** Returns sorted list by Position. {@link ChannelItem#getPosition()} */
    @NonNull
    private List<ChannelItem> getSortedChannelItems() {
        List<ChannelItem> sortedChannelItems = new ArrayList<>(channelsList);
        Collections.sort(sortedChannelItems, (i1, i2) -> Integer.compare(i1.getPosition(),i2.getPosition()));
        return sortedChannelItems;
    }


    /** Update channel numbers starting at some position.*/
    private void updateChannelNumbersWithStartPositionAt(int position) {
        // Channel number is always index + 1 for every item from the given position to the end.
        for(int i = position; i < channelsList.size(); ++i){
            ChannelItem channelItem = channelsList.get(i);
            channelItem.setChannelNumber(i + 1);
        }
    }

    /** Returns the closest index with smaller position, found by binary search with recursive
     * calls to itself searching from startIndex to endIndex.
     * The first iteration is startIndex = 0, endIndex = size() -1 for example - the whole list.
     * Returns -1 when there is no item with smaller position.
     * @param startIndex
     * @param endIndex
     * */
    private int findClosestSmallerWithPositionItem(List<ChannelItem> sortedList, int positionSearched, int startIndex, int endIndex) {
        // Binary search over items sorted ascending by position. Both halves keep middleIndex, so
        // the range only shrinks to two or one items, where the checks below decide. Example:
        // positions [2, 5, 9] and search 6 give middle 5 < 6, then range (1, 2): 9 is not smaller
        // but 5 is, so index 1 is returned.
        if(endIndex < startIndex) return -1;
        int divide = (endIndex - startIndex) / 2;
        // Start and end are equal or adjacent. The end item is checked first so the larger of the
        // two smaller positions wins. If the start position equals the searched one, control falls
        // through to the equal-position branch below.
        if(divide == 0) { // the smallest division is by 2 items
            if(sortedList.get(endIndex).getPosition() < positionSearched) return endIndex;
            if(sortedList.get(startIndex).getPosition() < positionSearched) return startIndex;
            if(sortedList.get(startIndex).getPosition() > positionSearched) return -1;
        }
        int middleIndex = startIndex + divide;
        int middlePosition = sortedList.get(middleIndex).getPosition();

        if(middlePosition > positionSearched){
            // search left
            return findClosestSmallerWithPositionItem(sortedList, positionSearched, startIndex, middleIndex);
        } else if(middlePosition < positionSearched){
            // search right
            return findClosestSmallerWithPositionItem(sortedList, positionSearched, middleIndex, endIndex);
        } else {
            // two channel items have the same position
            HashMap<String, String> params = new HashMap<>();
            params.put("channel_position", String.valueOf(positionSearched));
            AnalyticsManager.INSTANCE.trackDebugEvent("duplicated_channel_position", params);
            // the new item goes after the last one
            return channelsList.size() - 1;
        }

    }

    /**
     * Runs sort() by channel real numbers.
     * */
    public void sortChannelList(){
        Collections.sort(channelsList, (channel1Item, channel2Item)
                -> channel1Item.getChannelNumber() - channel2Item.getChannelNumber());
    }

    /**
     * Взима линк за стрийма по канал
     * @return url String
     */
    public String liveChannelForID(String liveID, Long begin) {

        StringBuilder stringBuilder = new StringBuilder();
        // StringBuilder.append(Object) writes a null begin as the text "null".
        stringBuilder.append(MHApi.getBaseUrl())
                .append("playlists/")
                .append(liveID)
                .append("/playlist.m3u8?begin=")
                .append(begin)
                .append("&notoken=1");

        return stringBuilder.toString();
    }

    /**
     * Взима линк за времеизместен стрийм
     * @return url String
     */
    public String getVODForID(String liveID, Long begin, Long end) {

        return liveChannelForID(liveID, begin) + "&end=" + end;
    }

    /**
     * Взима линк за image по канал
     * @return url String
     */
    public String getThumbForVod(String chanelID, Long timeStamp){

        long thumbTimeStamp = timeStamp + THUMBNAIL_TIME_OFFSET;
        // The check uses the show start, not the offset time, and ServerTimeHelper returns seconds
        // here. Example: a start of 1000 yields a thumbnail at 1240.
        if(ServerTimeHelper.getCurrentTimeInSecconds() < timeStamp){ // no thumbnail for a show that has not started yet
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(MHApi.getBaseUrl())
                .append("tumblrs/")
                .append(chanelID)
                .append("/")
                .append(String.valueOf(thumbTimeStamp));

        return stringBuilder.toString();
    }

    /**
     * Взима линк за image по канал
     * @return url String
     */
    public String getThumbWithOffset(String chanelID, Long timeStamp, long offset){

        // Same rule as getThumbForVod, with a caller-chosen offset in seconds added to the start.
        long thumbTimeStamp = timeStamp + offset;
        if(ServerTimeHelper.getCurrentTimeInSecconds() < timeStamp){ // no thumbnail for a show that has not started yet
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(MHApi.getBaseUrl())
                .append("tumblrs/")
                .append(chanelID)
                .append("/")
                .append(String.valueOf(thumbTimeStamp));

        return stringBuilder.toString();
    }

    /**
     * Взима линк за image за лайв канала, с отстъпление от 10 секунди
     * @return url String
     */
    public String getThumbForLive(String chanelID, Long timeStamp){

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(MHApi.getBaseUrl())
                .append("tumblrs/")
                .append(chanelID)
                .append("/")
                .append(String.valueOf(timeStamp - THUMBNAIL_TIME_OFFSET_LIVE));

        return stringBuilder.toString();
    }

    /**
     * Връща канал по индекс в списъка
     * @param index - индекс в списъка
     * @return канала, или null ако индексът е извън списъка
     */
    public ChannelItem getChannelByIndex(int index){
        if(channelsList == null || channelsList.isEmpty() || index < 0 || index >= channelsList.size()) {
            return null;
        }
        return  channelsList.get(index);
    }

    /**
     * Взима списъка с наименованията на услугите, дефинирани като скрити или заключени
     * @return ArrayList<String>
     */
    public ArrayList<String> getAllLockedInvisibleChannelsNames(){
        ArrayList<String> channelsNames = new ArrayList();

        for(ChannelItem channelItem : getChannelsList()){
            // A channel is listed if it is locked or hidden, or both.
            if(channelItem.isLocked() || !channelItem.isVisible()){
                channelsNames.add(channelItem.getName());
            }
        }
        return channelsNames;
    }

    /**
     * Връща списъка с каналите които са видими.
     * @return ArrayList<Channel>
     */
    public ArrayList<ChannelItem> getAllVisibleChannels(){
        ArrayList<ChannelItem> channels = new ArrayList<>();
        for(ChannelItem item : getChannelsList()){
            if(item.isVisible()){
                channels.add(item);
            }
        }
        return channels;
    }

    /** Returns list of channel items for channels menu. By default returns only visible channels.
     * Can be overridden and manipulated with custom order, etc. */
    public List<ChannelItem> getChannelsForChannelMenu(){
        return getAllVisibleChannels();
    }

    /**
     * Взима лист с канали по категория
     * @param category long
     * @return list
     */
    public List<ChannelItem> getChannelsByCategory(long category) {
        List<ChannelItem> categoryList = new ArrayList<>();
        for(ChannelItem item : channelsList) {
            if(item.getCategory() == category)
                categoryList.add(item);
        }
        return categoryList;
    }

    /**
     * Взима канал по идентификатор
     * @param id String
     * @return ChannelItem
     */
    public ChannelItem getChannelById(String id) {
        for(ChannelItem item : channelsList)
            if(item.getId().equals(id))
                return item;

        return null;
    }

    public boolean getChannelItemLockedState(String channelID) {

        for(ChannelItem channelItem : channelsList){
            if(channelItem.getId().equals(channelID)){
                return channelItem.isLocked();
            }
        }

        return false;
    }

    public boolean isTemporaryUnlocked(String channelId) {
        if( temporaryUnlockedChannels == null || channelId == null) { // if there are not time_of_unlocking channels (all channels are NOT temp unlocked)
            return false;
        }
        Long timeOfUnlocking = temporaryUnlockedChannels.get(channelId);
        if(timeOfUnlocking == null){ // the channel is NOT temporary unlocked
            return false;
        }

        // The unlock lasts getUnlockChannelPeriod() milliseconds after the stored time and ends
        // exactly at that instant. Example: unlocked at T with the default 300000 gives unlocked
        // while now < T + 300000, i.e. five minutes.
        long timeToStopUnlocking = timeOfUnlocking + getUnlockChannelPeriod();
        if(timeToStopUnlocking > ServerTimeHelper.getCurrentTime()){
            return true; // The channel with this id is temporary unlocked
        }
        return false;
    }

    public List<EPG> getVisibleAndUnlockedChannelsShows(List<EPG> shows) {
        List<EPG> unlockedShows = new ArrayList<>();
        for (EPG show : shows) {
            ChannelItem channel = getChannelById(show.getChan_id());
            if(channel != null) {
                // Only shows whose channel is known, visible and not locked are returned.
                // Temporary unlocks are not taken into account.
                if(channel.isVisible() && !channel.isLocked()){
                    unlockedShows.add(show);
                }
            }
        }

        return unlockedShows;
    }

    public Long getUnlockChannelPeriod() {

        // Falls back to the default when a null period was set.
        return unlockChannelPeriod != null ? unlockChannelPeriod : DEFAULT_TEMPORARY_UNLOCK_PERIOD;
    }

    private boolean isClockAlwaysOn;

    public boolean getIsClockAlwaysOn() {
        return isClockAlwaysOn;
    }
    public void setIsClockAlwaysOn(boolean isClockAlwaysOn) {
        this.isClockAlwaysOn = isClockAlwaysOn;
    }


    public void unlockAllChannels (){
        for (ChannelItem item : channelsList){
            // This clears the stored lock on every channel and saves it to the server. Temporary
            // unlock entries stay as they are.
            item.setLocked(false);
        }
        SettingsHelper.saveSettingsOnServer();
    }

    public void temporaryUnlockChannelsWithSamePin(String channelId) {
        // channelId must be in channelsList, because getChannelIndexByID returns -1 otherwise.
        // Every locked channel sharing its pin is unlocked, and the map is persisted once after
        // the loop.
        int numOfEnteredChannel = getChannelIndexByID(channelId);
        String clickedChannelPin = channelsList.get(numOfEnteredChannel).getLockedPin();

        for(ChannelItem item : channelsList){
            if(item.getLockedPin().equals(clickedChannelPin) && item.isLocked()){
                temporaryUnlockChannel(item.getId());
            }
        }
        saveTempUnlockedChannelMapToPreffs();
    }

    public void temporaryUnlockChannel(String channelId) {
        // The map is only updated in memory. Persisting happens in
        // temporaryUnlockChannelsWithSamePin.
        temporaryUnlockedChannels.put(channelId, ServerTimeHelper.getCurrentTime());
    }

    /**
     * Update the Pin of the channel
     * @param defaultPin
     */
    public void updateGlobalChannelPin(String defaultPin) {
        for(ChannelItem channelItem : channelsList){
            channelItem.setLockedPin(defaultPin);
        }
    }

    // Called from the constructor, after field initializers have run. Pruning therefore uses the
    // default period, not one set later. An empty stored string keeps the empty map.
    private void getTempUnlockChannelsMapFromPreffs() {
        Gson gson = new Gson();
        String channelsIDs = SharedPreferencesHelper.getAppPrefs().getString(_TEMP_UNLOCK_KEY, "");
        if(channelsIDs.isEmpty()) return;
        Type type = new TypeToken<HashMap<String, Long>>() {}.getType();
        temporaryUnlockedChannels = gson.fromJson(channelsIDs, type);
        cleanTemporaryUnlockList();
    }

    private void saveTempUnlockedChannelMapToPreffs() {
        if(getUnlockChannelPeriod() == TimeUnit.DAYS.toMillis(1)) return; // a one-day unlock period is not persisted
        Gson gson = new Gson();
        String json = gson.toJson(temporaryUnlockedChannels);
        SharedPreferencesHelper.getAppPrefs().edit().putString(_TEMP_UNLOCK_KEY, json).apply();
    }

    private void cleanTemporaryUnlockList() {
        // A new map is built instead of removing keys while iterating keySet, which would throw
        // ConcurrentModificationException.
        Map<String, Long> temporaryUnlockedUpdatedChannelList = new HashMap<>();
        for(String key : temporaryUnlockedChannels.keySet()) {
            Long time = temporaryUnlockedChannels.get(key) + unlockChannelPeriod;
            if(time > ServerTimeHelper.getCurrentTime()) {
                temporaryUnlockedUpdatedChannelList.put(key, temporaryUnlockedChannels.get(key));
            }
        }
        temporaryUnlockedChannels = temporaryUnlockedUpdatedChannelList;
    }

    // Hook for subclasses to filter or reorder the server list. The base version returns the same
    // list object, not a copy.
    protected List<Channel> getUpdatedChannelList(@NonNull List<Channel> allChannels) {
        return allChannels;
    }
}
