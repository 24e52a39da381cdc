package unnamed;

import java.util.TimerTask;

/**
 * NmeaGenerator's 1 Hz task: while the generator runs, each sentence of its bundle goes to the
 * tracker's sentence callback.
 */
final class NmeaTimerTask extends TimerTask {
    private final NmeaGenerator generator;

    NmeaTimerTask(NmeaGenerator generator) {
        this.generator = generator;
    }

    public final void run() {
        if (!NmeaGenerator.isRunningFor(generator)) {
            return;
        }
        String[] sentences = NmeaGenerator.buildSentenceBundleOf(generator);
        for (int i = 0; i < sentences.length; i++) {
            NmeaGenerator.getListener(generator).onSentence(sentences[i]);
        }
    }
}
