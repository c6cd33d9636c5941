package com.lormevio.accounting.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CommentPage;
import com.lormevio.accounting.data.StatusChangeResult;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.NineGridlayout;
import com.squareup.picasso.Picasso;

import java.util.List;

import io.reactivex.functions.Consumer;

/** What a comment's header shows: its pictures, and its praise, which a tap turns on or off. */
public class CommentUtils {

    /**
     * Called only after a successful answer, once the comment and views hold the new state and
     * count.
     */
    public interface OnPraiseListener {
        void onPraiseChanged(boolean praised, int praiseCount);
    }

    /** Puts the comment's pictures (at most nine) into the grid, replacing what it showed. */
    public static void showImages(Context context, NineGridlayout grid, List<String> images) {
        grid.removeAllViews();
        // Pictures past the ninth are dropped, since the grid holds at most nine.
        for (int i = 0; i < images.size() && i < 9; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            grid.addView(imageView);
            // Loads asynchronously, so the view is already in the grid before its picture arrives.
            Picasso.with(context).load(images.get(i)).into(imageView);
        }
    }

    /**
     * Asks the server to turn the user's praise of the comment over. Its answer (praised or not, and
     * the count) goes into the comment and the icon and count views, then to the listener; a failed
     * answer leaves all as it was.
     */
    public static void togglePraise(final CommentPage comment, final ImageView praiseIcon,
                                    final TextView praiseCountView, final OnPraiseListener listener) {
        JZApp.getJzNetApi().changePraiseStatus(comment.getCommentId())
                .compose(JZApp.<ApiResponse<StatusChangeResult>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<StatusChangeResult>>() {
                    @Override
                    public void accept(ApiResponse<StatusChangeResult> response) throws Exception {
                        if (!response.isSuccess()) {
                            return;
                        }
                        boolean praised = response.getData().isStatus();
                        int count = response.getData().getPraiseCount();
                        // The comment keeps praise as 1 for praised and 2 for not praised.
                        comment.setPraiseStatus(praised ? 1 : 2);
                        comment.setPraiseCount(count);
                        praiseIcon.setImageResource(praised ? R.drawable.ic_praise : R.drawable.ic_no_praise);
                        // INVISIBLE rather than GONE, so a zero count hides the number but keeps
                        // its space and the row doesn't shift.
                        praiseCountView.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
                        praiseCountView.setText(String.valueOf(count));
                        // The listener must not be null: it is called on every successful answer.
                        listener.onPraiseChanged(praised, count);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Request errors are only logged, and nothing on screen changes.
                        new Logger().error("togglePraise failed", throwable);
                    }
                });
    }
}
