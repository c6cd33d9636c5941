/*
 * Keeps the latest message list in memory, and posts a MessageDataChangedEvent on the app event
 * bus each time that copy is replaced. It gets the list from the network through refreshMessages,
 * or from a JSON file through loadCachedMessages. requestMessages writes page 1 of every
 * successful response to that file, which is how the cached copy is produced. Separately,
 * markMessageClicked appends clicked ids to a comma-separated text file, and loadClickedMessageIds
 * reads them back as a set. Both files share one subdirectory of the app cache dir.
 */
package com.lormevio.accounting.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lormevio.accounting.event.MessageDataChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared through getInstance, so every caller sees the same latestMessages.
 */
public class MessageCache {
    private static MessageCache instance;
    private Logger logger = new Logger("MessageDataHelper");

    /**
     * Null until a network refresh or a cache load succeeds; each success replaces the whole
     * object.
     */
    private com.lormevio.accounting.net.data.MessageData latestMessages;
    private static final String MESSAGE_LIST_FILE = "message_list.json";
    private static final String CLICKED_FILE = "message_clicked.txt";
    private static final String CACHE_DIR_NAME = "messageCache";

    private MessageCache() {

    }

    /**
     * Double-checked locking creates the single instance on the first call.
     */
    public static MessageCache getInstance() {
        if (instance == null) {
            synchronized (MessageCache.class) {
                if (instance == null) {
                    instance = new MessageCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null before any refresh or cache load has delivered data.
     */
    public com.lormevio.accounting.net.data.MessageData getMessages() {
        return latestMessages;
    }

    /**
     * Does nothing when there is no network. The request starts from the aid saved by the previous
     * refresh, or "0" on the first run.
     */
    public void refreshMessages(Context context) {
        if (AppUtils.isNetworkAvailable(context)) {
            final Context appContext = context.getApplicationContext();
            String startAid = UserPrefs.getString(appContext, "SP_LATEST_MESSAGE_AID", "0");
            // Requesting page 1 also makes requestMessages write this response to the cache file.
            requestMessages(appContext, startAid, 1)
                    .compose(JZApp.<com.lormevio.accounting.net.data.MessageData>workerSIOThreadChange())
                    .subscribe(new io.reactivex.functions.Consumer<com.lormevio.accounting.net.data.MessageData>() {
                        @Override
                        public void accept(com.lormevio.accounting.net.data.MessageData messages) throws Exception {
                            latestMessages = messages;
                            com.lormevio.accounting.net.data.MessageData.Section messageSection = latestMessages.getSection();
                            if (messageSection != null && messageSection.getMessages().size() > 0) {
                                // The first entry's aid becomes the start aid for the next
                                // refresh. For example, if the list's aids are 57 and then 52,
                                // "57" is stored.
                                int latestMessageId = messageSection.getMessages().get(0).getAid();
                                UserPrefs.putString(appContext, "SP_LATEST_MESSAGE_AID", String.valueOf(latestMessageId));
                            }
                            // Posted even when the section is null or empty, because
                            // latestMessages was replaced either way.
                            JZApp.getEBus().post(new MessageDataChangedEvent());
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // On failure latestMessages and the stored aid are left as they were.
                            logger.d("refreshMessages failed->", throwable);
                        }
                    });
        }
    }

    /**
     * Returns a cold Single, so nothing is fetched or cached until someone subscribes. The
     * doOnSuccess write runs before subscribers receive the value.
     */
    public io.reactivex.Single<com.lormevio.accounting.net.data.MessageData> requestMessages(final Context context, final String startAid, final int page) {
        // Only the application context is held by the pending callback, so a shorter-lived context
        // passed in is not kept referenced.
        final Context appContext = context.getApplicationContext();
        return JZApp.getJzNetApi().getMessageList(startAid, page, AppConstants.ClientType.DEFAULT)
                .doOnSuccess(new io.reactivex.functions.Consumer<com.lormevio.accounting.net.data.MessageData>() {
                    @Override
                    public void accept(com.lormevio.accounting.net.data.MessageData messages) throws Exception {
                        // only the first page is cached
                        if (page == 1) {
                            writeCachedMessages(appContext, messages);
                        }
                    }
                });
    }

    /**
     * The Disposable returned by subscribe is dropped, which is why the lint check is suppressed.
     */
    @SuppressLint("CheckResult")
    public void loadCachedMessages(Context context) {
        // No scheduler is applied, so the file read and JSON parse run on the calling thread
        // during subscribe.
        readCachedMessages(context).subscribe(new io.reactivex.functions.Consumer<com.lormevio.accounting.net.data.MessageData>() {
            @Override
            public void accept(com.lormevio.accounting.net.data.MessageData messageList) {
                latestMessages = messageList;
                JZApp.getEBus().post(new MessageDataChangedEvent());
            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("readFileFailed", throwable);
            }
        });
    }

    /**
     * Emits the parsed file contents. If the file is missing or cannot be parsed, the Single never
     * signals success or error.
     */
    public io.reactivex.Single<com.lormevio.accounting.net.data.MessageData> readCachedMessages(Context context) {
        final Context appContext = context.getApplicationContext();
        return io.reactivex.Single.create(new io.reactivex.SingleOnSubscribe<com.lormevio.accounting.net.data.MessageData>() {
            @Override
            public void subscribe(io.reactivex.SingleEmitter<com.lormevio.accounting.net.data.MessageData> e) throws Exception {
                FileInputStream in = null;
                try {
                    File messages = new File(appContext.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME + File.separator + MESSAGE_LIST_FILE);
                    if (messages.exists()) {
                        in = new FileInputStream(messages);
                    } else {
                        // Returns without calling the emitter, so subscribers get no callback at
                        // all.
                        return;
                    }
                    com.lormevio.accounting.net.data.MessageData messageList = JsonIterator.deserialize(JZApp.getJsoniterConfig(), AppUtils.readStream(in), com.lormevio.accounting.net.data.MessageData.class);
                    e.onSuccess(messageList);
                } catch (Exception exception) {
                    // A read or parse failure is only logged here and is not passed to e.onError.
                    logger.d("readFileFailed->", exception);
                } finally {
                    AppUtils.closeQuietly(in);
                }
            }
        });
    }

    /**
     * Null data is ignored. Otherwise the JSON file is truncated and fully rewritten, and the
     * directory is created on first use.
     */
    private void writeCachedMessages(Context context, com.lormevio.accounting.net.data.MessageData messages) {
        if (messages != null) {
            FileOutputStream out = null;
            try {
                File cacheDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME);
                cacheDir.mkdirs();
                File file = new File(cacheDir.getAbsolutePath() + File.separator + MESSAGE_LIST_FILE);
                if (!file.exists()) {
                    file.createNewFile();
                }
                out = new FileOutputStream(file, false);
                JsonStream.serialize(messages, out);
            } catch (Exception e) {
                logger.d("cacheMessageData failed->", e);
            } finally {
                AppUtils.closeQuietly(out);
            }
        }
    }

    /**
     * Fire-and-forget: the file work runs on the scheduler chosen by workerIOThreadChange, and the
     * result is discarded.
     */
    public void markMessageClicked(final Context context, final String postId) {
        io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Boolean> e) {
                BufferedReader reader = null;
                BufferedWriter bufferedWriter = null;
                try {
                    File cacheDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME);
                    cacheDir.mkdirs();
                    File file = new File(cacheDir.getAbsolutePath() + File.separator + CLICKED_FILE);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // All lines are joined with no separator; this works because the file is
                    // always written back as a single line.
                    StringBuilder stringBuilder = new StringBuilder();
                    reader = new BufferedReader(new FileReader(file));
                    String line = reader.readLine();
                    while (line != null) {
                        stringBuilder.append(line);
                        line = reader.readLine();
                    }
                    // ids are stored comma separated
                    List<String> cachedIds = Arrays.asList(stringBuilder.toString().split(","));
                    // An id already present leaves the content unchanged. With "12,34," and postId
                    // "56" the file becomes "12,34,56,"; with postId "34" it is rewritten as is.
                    if (!cachedIds.contains(postId)) {
                        stringBuilder.append(postId);
                        stringBuilder.append(",");
                    }
                    // FileWriter truncates the file, and the full id list is then written back.
                    bufferedWriter = new BufferedWriter(new FileWriter(file));
                    bufferedWriter.write(stringBuilder.toString());
                    bufferedWriter.flush();
                    e.onNext(true);
                    e.onComplete();
                } catch (Exception exception) {
                    logger.d("cacheClickedPos failed->", exception);
                    // The error is also forwarded to the subscriber below, which logs it a second
                    // time.
                    e.onError(exception);
                } finally {
                    AppUtils.closeQuietly(reader);
                    AppUtils.closeQuietly(bufferedWriter);
                }
            }
        }).compose(JZApp.<Boolean>workerIOThreadChange()).subscribe(new io.reactivex.functions.Consumer<Boolean>() {
            // The success value carries no information, so it is ignored.
            @Override
            public void accept(Boolean result) {
            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("cacheClickedPos failed->", throwable);
            }
        });
    }

    /**
     * A missing file yields an empty set. No scheduler is applied, so the caller decides the
     * thread.
     */
    public io.reactivex.Observable<Set<String>> loadClickedMessageIds(Context context) {
        final Context appContext = context.getApplicationContext();
        return io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Set<String>>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Set<String>> e) {
                BufferedReader reader = null;
                try {
                    File messageFile = new File(appContext.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME + File.separator + CLICKED_FILE);
                    Set<String> clickedIds = new HashSet<>();
                    if (!messageFile.exists()) {
                        e.onNext(clickedIds);
                        e.onComplete();
                        return;
                    }
                    reader = new BufferedReader(new FileReader(messageFile));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    line = reader.readLine();
                    while (line != null) {
                        stringBuilder.append(line);
                        line = reader.readLine();
                    }
                    // split drops trailing empty strings, so "12,34," gives {"12","34"}. An empty
                    // file gives a set holding the empty string.
                    clickedIds.addAll(Arrays.asList(stringBuilder.toString().split(",")));
                    e.onNext(clickedIds);
                    e.onComplete();
                } catch (Exception exception) {
                    e.onError(exception);
                } finally {
                    AppUtils.closeQuietly(reader);
                }
            }
        });
    }
}
