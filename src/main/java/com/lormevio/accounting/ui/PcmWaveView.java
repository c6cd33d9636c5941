/*
 * Draws the most recent stretch of raw 8-bit or 16-bit PCM bytes as a connected line across the
 * view's width. appendData pushes each chunk into a SampleBuffer, a fixed-size byte window that
 * keeps the newest bytes at its end, and onDraw reads the tail of that window. The setters replace
 * the buffer, bit depth, amplitude multiple or colour and request a redraw with postInvalidate.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 用于显示PCM波形的视图，默认16bit、16000采样
 */
public class PcmWaveView extends View {

    /**
     * Byte window sized by setSample and replaced, so emptied, on each setSample call.
     */
    private SampleBuffer buffer;
    /**
     * Byte length of the last appended chunk; onDraw draws this many bytes' worth or the view
     * width, whichever is larger, capped by the buffer.
     */
    private int dataLength;
    private int bitDepth = 16;
    private float amplitudeMultiple = 2f;   //振幅放大倍数 用于手动调整幅度
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PcmWaveView(Context context) {
        this(context, null, 0);
    }

    public PcmWaveView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PcmWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //默认显示16000的解析结果
        setSample(16000);
        paint.setColor(Color.RED);
    }

    /**
     * 设置采样率 用于控制显示窗口的大小
     *
     * @param sample 采样率
     */
    public void setSample(int sample) {
        // The size is in bytes, so the default 16000 holds 8000 16-bit samples, and data already
        // shown is dropped with the old buffer.
        buffer = new SampleBuffer(sample);
        postInvalidate();
    }

    /**
     * 设置PCM的位深 仅支持8bit或者16bit
     *
     * @param bit pcm 位深
     */
    public void setPcmBit(int bit) {
        // Other depths are rejected because onDraw only has an 8-bit and a 16-bit path.
        if (bit != 8 && bit != 16) {
            throw new IllegalArgumentException("only support 8bit or 16bit");
        }
        bitDepth = bit;
        postInvalidate();
    }

    /**
     * 设置幅度放大倍数
     *
     * @param multiple 值越大 幅度越高
     */
    public void setAmplitudeMultiple(float multiple) {
        amplitudeMultiple = multiple;
        postInvalidate();
    }

    /**
     * 追加波形数据
     *
     * @param data  数据源
     * @param start 开始索引
     * @param count 需要添加到显示窗口的长度
     */
    public void appendData(byte[] data, int start, int count) {
        // The drawing width in samples comes from the count last passed in, not from the array
        // length.
        dataLength = count;
        buffer.write(data, start, count);
        postInvalidate();
    }

    /**
     * 设置波形画笔颜色
     *
     * @param color 颜色
     */
    public void setWaveColor(int color) {
        paint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() <= 0) {
            return;
        }
        final int height = getHeight();
        final byte[] data = buffer.getActive();
        // 65536 steps at 16 bits or 256 at 8 bits map a full sample range onto one view height.
        final int depth = 1 << bitDepth;  //幅度深度 表示以该位深度对幅度进行分割 用于计算高度
        final int sample = getWidth();  //窗口宽度，作为最少的采样点数
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        if (bitDepth == 16) {
            // The byte count is twice the sample count, capped by the buffer length rounded down
            // to even so no sample is split; e.g. width 1080, chunks of at most 1080 and a
            // 16000-byte buffer read 2160 bytes.
            final int count = Math.min(2 * Math.max(dataLength, sample), data.length & ~1);  //窗口所需要的数据长度 (byte)
            final float ox = 2 * ((float) getWidth()) / count;  // 窗口单个字节的水平位宽
            int lastX = 0;
            int lastY = 0;
            for (int i = 0; i < count; i += 2) {
                // Reading from data.length - count keeps the newest bytes at the right edge.
                int d = sampleAt(data, data.length - count + i);
                // The sample is widened to int, so large multiples grow instead of wrapping
                // around.
                d *= amplitudeMultiple;
                int x = (int) (i * ox);
                // Positive samples rise from the middle: at 16 bits and height 400, a sample of
                // 8192 times 2 gives y = 200 - 16384 * 400 / 65536 = 100; the float product was
                // truncated to int just before, e.g. 3 times 1.5 gives 4.
                int y = (height / 2) - (d * height / depth);
                canvas.drawLine(lastX, lastY, x, y, paint);
                lastX = x;
                lastY = y;
            }
        } else {
            final int count = Math.min(Math.max(dataLength, sample), data.length);
            final float ox = ((float) getWidth()) / count;  // 窗口单个字节的水平位宽
            int lastX = 0;
            int lastY = 0;
            for (int i = 0; i < count; i++) {
                // 8-bit samples are read as Java's signed bytes, -128 to 127, one byte per sample.
                int d = data[data.length - count + i];
                d *= amplitudeMultiple;
                int x = (int) (i * ox);
                int y = (height / 2) - (d * height / depth);
                canvas.drawLine(lastX, lastY, x, y, paint);
                lastX = x;
                lastY = y;
            }
        }
    }

    /**
     * 获取某个位置的short值
     *
     * @param data  数据源
     * @param start 起始位置
     * @return short值
     */
    private short sampleAt(byte[] data, int start) {
        return combineBytes(data[start], data[start + 1]);
    }

    /**
     * 合并两个byte为1个short
     */
    private short combineBytes(byte low, byte high) {
        // Little-endian: the first byte is the low half and is masked with 0xff so its sign does
        // not spread into the high byte, e.g. 0x34 then 0x12 gives 0x1234.
        return (short) ((high << 8) | (low & 0xff));
    }

    /**
     * 用于缓冲并且提取数据的类
     * 有两个缓冲区，每次写入时把活动区的旧数据和新数据拷贝到另一缓冲区，
     * 然后交换两者的角色
     */
    static class SampleBuffer {
        private final byte[] first;  //第1个缓冲buffer
        private final byte[] second;  //第2个缓冲buffer
        private boolean useFirst = true;  //true表示活动位为first
        /**
         * Start of valid data in the active buffer; it begins at size, meaning empty, and falls
         * toward 0 as data arrives.
         */
        private int position;

        SampleBuffer(int size) {
            first = new byte[size];
            second = new byte[size];
            position = size;
        }

        /**
         * 写入数据
         *
         * @param data   数据源
         * @param off    偏移量
         * @param length 长度
         */
        void write(byte[] data, int off, int length) {
            final int len = first.length;  //缓冲长度
            // A chunk longer than the window is cut to the window size, keeping only its first
            // bytes from off.
            if (length > len) {
                Log.e("---", "add data len > sample size!!!!");
                length = len;
            }
            // While room remains, the existing data from position to len is copied one
            // chunk-length earlier into the other buffer and the chunk lands at the end; e.g. with
            // size 10, writing 4 bytes twice leaves position 6, then 2.
            if (position >= length) {
                if (useFirst) {
                    System.arraycopy(first, position, second, position - length, len - position);
                    System.arraycopy(data, off, second, len - length, length);
                } else {
                    System.arraycopy(second, position, first, position - length, len - position);
                    System.arraycopy(data, off, first, len - length, length);
                }
                position -= length;
            } else {
                // Otherwise the window fills up: the other buffer gets the old data shifted left
                // by length and the chunk at the end, and position becomes 0; e.g. size 10,
                // position 2, writing 4 keeps old bytes 4 to 9 in slots 0 to 5.
                if (position > 0) {
                    if (useFirst) {
                        System.arraycopy(first, position, second, 0, len - position);
                    } else {
                        System.arraycopy(second, position, first, 0, len - position);
                    }
                }
                int remain = len - length;
                if (useFirst) {
                    System.arraycopy(first, length, second, 0, remain);
                    System.arraycopy(data, off, second, remain, length);
                } else {
                    System.arraycopy(second, length, first, 0, remain);
                    System.arraycopy(data, off, first, remain, length);

                }
                position = 0;
            }
            // Flipping makes the just-written buffer the one getActive returns, and the previous
            // one becomes scratch for the next write.
            useFirst = !useFirst;
        }

        /**
         * 获得处于活动状态的buffer
         *
         * @return 活动的buffer
         */
        byte[] getActive() {
            return useFirst ? first : second;
        }

    }

}
