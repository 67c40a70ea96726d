// Stand-in for TensorFlow Lite (its native runtime cannot load on this host): only the members this app calls.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

/**
 * Holds a model for inference. The native TensorFlow Lite runtime and the app's models are absent
 * on this host, so no inference happens: the constructor keeps the model buffer and the options,
 * and {@link #run(Object, Object)} leaves the output buffer exactly as it was (its contents and
 * position are untouched). Callers must treat the output as "no result".
 */
public class Interpreter {
    private final ByteBuffer model;
    private final Options options;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        this.model = byteBuffer;
        this.options = options != null ? options : new Options();
    }

    /**
     * Would run the model on input and write the result into output. Without the runtime this
     * does nothing: output keeps its previous contents.
     */
    public void run(Object input, Object output) {
    }

    /** Interpreter options: the number of threads inference may use. */
    public static class Options {
        private int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }
}
