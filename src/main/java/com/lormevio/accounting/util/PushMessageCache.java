/*
 * Keeps a set of seen push-message ids for each folder name, as one comma-terminated line in a
 * file under the app cache directory's messageCache subfolder. Both save methods read the whole
 * file, append the ids not yet listed and rewrite it, running fire-and-forget on the worker IO
 * scheduler. loadMessages returns a cold Observable that reads and splits the same file into a set
 * only when subscribed, with no scheduler applied.
 */
package com.lormevio.accounting.util;

import com.lormevio.accounting.jz.JZApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

public class PushMessageCache {
    /**
     * Created lazily by getInstance; the class keeps no per-instance state, so the singleton only
     * gives callers a shared handle.
     */
    private static PushMessageCache instance;
    /**
     * Subfolder of the app cache directory; each folderName passed in becomes one file inside it.
     */
    private static String CACHE_DIR_NAME="messageCache";
    private static final String TAG="PushMessageHelper";
    /** The saves run fire-and-forget: their result is not needed and a failure is only logged. */
    private static final Consumer<Boolean> IGNORE_RESULT = new Consumer<Boolean>() {
        @Override
        public void accept(Boolean saved) throws Exception {
        }
    };
    private static final Consumer<Throwable> LOG_FAILURE = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            new Logger(TAG).d("saving the seen ids failed->", throwable);
        }
    };
    private PushMessageCache(){

    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls still end with a
     * single instance.
     */
    public static PushMessageCache getInstance(){
        if(instance==null){
            synchronized (PushMessageCache.class){
                if(instance==null){
                    instance=new PushMessageCache();
                }
            }
        }
        return instance;
    }

    /**
     * Appends messageId unless it is already present; runs fire-and-forget on the worker IO
     * scheduler, so errors reach no caller and are only logged.
     */
    public void saveMessage(final String folderName, final String messageId){
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                BufferedWriter fileWriter=null;
                BufferedReader fileReader=null;
                try {
                    File cacheDir=new File(JZApp.getAppContext().getCacheDir().getAbsolutePath()+File.separator+CACHE_DIR_NAME);
                    // The mkdirs result is not checked; if the folder cannot be made, opening the
                    // file below throws and the error goes to LOG_FAILURE.
                    cacheDir.mkdirs();
                    File cacheFile=new File(cacheDir.getAbsolutePath()+File.separator+folderName);
                    // Creating an empty file first lets the reader below open it on the very first
                    // save instead of throwing FileNotFoundException.
                    if(!cacheFile.exists()){
                        cacheFile.createNewFile();
                    }
                    StringBuffer result=new StringBuffer();
                    fileReader=new BufferedReader(new FileReader(cacheFile));
                    String line=fileReader.readLine();
                    // Lines are joined with no separator, which is lossless because this class
                    // writes the list as a single line with no newline.
                    while (line!=null){
                        result.append(line);
                        line=fileReader.readLine();
                    }
                    // String.split drops trailing empty strings, so "7,9," gives ["7","9"], while
                    // an empty file gives [""]; ids must not contain commas or they are split
                    // apart on later reads.
                    List<String> savedIds= Arrays.asList(result.toString().split(","));
                    if(!savedIds.contains(messageId)){
                        // Example: with the file holding "7,9,", id "9" leaves the text unchanged,
                        // while id "12" makes it "7,9,12,".
                        result.append(messageId);
                        result.append(",");
                    }
                    // FileWriter without the append flag truncates the file, so the full list read
                    // above is written back in one go.
                    fileWriter=new BufferedWriter(new FileWriter(cacheFile));
                    fileWriter.write(result.toString());
                    fileWriter.flush();
                    // The true value only reaches IGNORE_RESULT; callers are never told the
                    // outcome.
                    e.onNext(true);
                    e.onComplete();
                }catch (Exception ex){
                    // Any failure in creating, reading or writing goes to LOG_FAILURE and is only
                    // logged.
                    e.onError(ex);
                }finally {
                    AppUtils.closeQuietly(fileReader);
                    AppUtils.closeQuietly(fileWriter);
                }
            }
        }).compose(JZApp.<Boolean>workerIOThreadChange()).subscribe(IGNORE_RESULT, LOG_FAILURE);
    }

    /**
     * Batch form of saveMessage, using one read and one rewrite for the whole list. Ids are
     * checked only against what the file held before the loop, so a repeated id in messageIds is
     * appended each time: file "1," with ids [2, 2] becomes "1,2,2,".
     */
    public void saveMessages(final String folderName, final List<String> messageIds){
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                BufferedWriter fileWriter=null;
                BufferedReader fileReader=null;
                try {
                    File cacheDir=new File(JZApp.getAppContext().getCacheDir().getAbsolutePath()+File.separator+CACHE_DIR_NAME);
                    cacheDir.mkdirs();
                    File cacheFile=new File(cacheDir.getAbsolutePath()+File.separator+folderName);
                    if(!cacheFile.exists()){
                        cacheFile.createNewFile();
                    }
                    StringBuffer result=new StringBuffer();
                    fileReader=new BufferedReader(new FileReader(cacheFile));
                    String line=fileReader.readLine();
                    while (line!=null){
                        result.append(line);
                        line=fileReader.readLine();
                    }
                    List<String> savedIds= Arrays.asList(result.toString().split(","));
                    for (int i = 0; i < messageIds.size(); i++) {
                        if(!savedIds.contains(messageIds.get(i))){
                            result.append(messageIds.get(i));
                            result.append(",");
                        }
                    }
                    fileWriter=new BufferedWriter(new FileWriter(cacheFile));
                    fileWriter.write(result.toString());
                    fileWriter.flush();
                    e.onNext(true);
                    e.onComplete();
                }catch (Exception ex){
                    e.onError(ex);
                }finally {
                    AppUtils.closeQuietly(fileReader);
                    AppUtils.closeQuietly(fileWriter);
                }
            }
        }).compose(JZApp.<Boolean>workerIOThreadChange()).subscribe(IGNORE_RESULT, LOG_FAILURE);
    }



    /**
     * Nothing is read until subscription, and with no scheduler applied the file I/O runs on the
     * subscribing thread unless the caller adds one.
     */
    public Observable<Set<String>> loadMessages(final String folderName){
        return Observable.create(new ObservableOnSubscribe<Set<String>>() {
            @Override
            public void subscribe(ObservableEmitter<Set<String>> e) throws Exception {
                BufferedReader fileReader=null;
                try {
                    File cacheFile = new File(JZApp.getAppContext().getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME + File.separator + folderName);
                    Set<String> savedIds=new HashSet<>();
                    // A missing file yields an empty set and is not created here; only the save
                    // methods create it.
                    if(!cacheFile.exists()){
                        e.onNext(savedIds);
                        e.onComplete();
                        new Logger(TAG).d("文件夹不存在");
                        return;
                    }
                    fileReader = new BufferedReader(new FileReader(cacheFile));
                    StringBuffer result = new StringBuffer();
                    String line = fileReader.readLine();
                    while (line != null) {
                        result.append(line);
                        line = fileReader.readLine();
                    }
                    // The HashSet removes repeated ids; an existing but empty file yields a set
                    // holding one empty string, because "".split(",") returns [""].
                    savedIds.addAll(Arrays.asList(result.toString().split(",")));
                    e.onNext(savedIds);
                    e.onComplete();
                }catch (Exception ex){
                    e.onError(ex);
                }finally {
                    AppUtils.closeQuietly(fileReader);
                }
            }
        });
    }


}
