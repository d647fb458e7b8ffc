/*
 * Encodes a file of 16-bit PCM samples into AMR-NB at 12.2 kbps and leaves the result under the
 * source file's name. The two-argument convert writes the AMR magic header to a temp file and
 * reads the source from its first byte in 320-byte frames. It encodes each frame through the
 * static native AmrEncoder session, opened by init and closed by exit, then renames the temp file
 * over the source. Failures are only logged, so callers cannot tell whether the source was
 * replaced.
 */
package com.qualeto.android.soundtouch;

import com.hikvh.media.amr.AmrEncoder;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.util.AppUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc AMR转换器
 */
public class AmrConverter {
    private static final Logger logger = LoggerFactory.getLogger(AmrConverter.class);
    /**
     * AMR_12.2kpbs
     */
    private static AmrEncoder.Mode mode = AmrEncoder.Mode.MR122;
    private static int initValue = 0;
    /**
     * 320 bytes hold 160 16-bit samples, the length of one AMR-NB frame (20 ms at 8 kHz).
     */
    private static int frameBytes = 320;
    /**
     * One 12.2 kbps AMR-NB frame plus its header byte takes 32 bytes; encode returns how many of
     * them it filled.
     */
    private static int amrFrameSize = 32;
    private static int bufferSize = 1024 * 16;
    private static byte[] AMR_HEADER = new byte[]{
            '#',
            '!',
            'A',
            'M',
            'R',
            '\n'
    };

    /**
     * Convert a wav/pcm file to AMR and replace the original file with the result.
     *
     * @param srcPcm the original pcm file
     */
    public static void convert(String srcPcm) {
        convert(srcPcm, VoicePaths.getEncoderTempFile());
    }

    /**
     * As convert(srcPcm), with the encoder's output written first to tmpDst, a file in a folder
     * that exists: the older screens' recordings use Settings.AMR_ENCODER_PATH, beside them.
     */
    public static void convert(String srcPcm, String tmpDst) {
        if (srcPcm != null) {
            File wav = org.apache.commons.io.FileUtils.getFile(srcPcm);
            if (wav != null) {
                // Output goes to tmpDst, which the final rename moves over the source.
                File amr = org.apache.commons.io.FileUtils.getFile(tmpDst);
                org.apache.commons.io.FileUtils.deleteQuietly(amr);
                // Cast to int only for the log line below; the loop does not use it.
                int size = (int) wav.length();
                logger.debug("begin convert wav/pcm file (" + srcPcm + ") with size = " + size);
                FileInputStream wavIn = null;
                BufferedOutputStream bos = null;
                // Tells the finally block whether exit is still owed, so the native encoder is
                // closed once on failure and not a second time after a normal finish.
                boolean encoderStarted = false;
                try {
                    FileOutputStream amrOut = new FileOutputStream(amr);
                    bos = new BufferedOutputStream(amrOut, bufferSize);
                    wavIn = new FileInputStream(wav);
                    bos.write(AMR_HEADER, 0, AMR_HEADER.length);
                    AmrEncoder.init(initValue);
                    encoderStarted = true;
                    while (true) {
                        byte[] pcm = new byte[frameBytes];
                        int count = wavIn.read(pcm, 0, frameBytes);
                        // Any short read ends encoding: with a 1000-byte file three frames (960
                        // bytes) are encoded and the last 40 bytes are dropped; -1 at end of file
                        // stops it too.
                        if (count != frameBytes) {
                            break;
                        } else {
                            short[] samples = AppUtils.bytesToShorts(pcm);
                            byte[] amrBuf = new byte[amrFrameSize];
                            // The mode goes over as its ordinal, so the enum order must match the
                            // encoder's mode numbers.
                            count = AmrEncoder.encode(mode.ordinal(), samples, amrBuf);
                            bos.write(amrBuf, 0, count);
                        }
                    }
                    AmrEncoder.exit();
                    encoderStarted = false;
                    // Both streams are closed, flushing the buffered output, before the rename;
                    // the finally block closes them again, which closeQuietly tolerates.
                    org.apache.commons.io.IOUtils.closeQuietly(wavIn);
                    org.apache.commons.io.IOUtils.closeQuietly(bos);
                    // move the encoded temp file over the source file
                    FileCache.rename(tmpDst, srcPcm);
                } catch (Exception e) {
                    // Since the rename is the try block's last step, any failure leaves the source
                    // file as it was.
                    logger.error("error when convert pcm/wav file (" + srcPcm + ") to amr-nb with mode 12.2kpbs", e);
                } finally {
                    if (encoderStarted) {
                        AmrEncoder.exit();
                    }
                    org.apache.commons.io.IOUtils.closeQuietly(wavIn);
                    org.apache.commons.io.IOUtils.closeQuietly(bos);
                }
            }
        }
    }

}
