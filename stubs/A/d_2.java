/*
 * Only keeps the processor array.
 */
package A;

/** 替身：media3 DefaultAudioProcessorChain（混淆名 A.d_2）：按顺序的音频处理器。 */
public final class d_2 {
    public final k.d_2[] processors;

    public d_2(k.d_2[] processors) {
        this.processors = processors;
    }
}
