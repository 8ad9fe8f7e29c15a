/*
 * Stand-in for the neural-network runtime's NativeNetwork (vendor SDK; its native runtime runs
 * trained networks from DLC files on the device's CPU, GPU or DSP and is not shipped here). The
 * stand-in runtime offers every runtime and runs, in Java, a plain rule that the model file names.
 *
 * Model file (src/main/res/raw), in java.util.Properties form:
 *   rule=luminance | disparity | halves
 *   inputs=<input tensor names, space separated>     outputs=<output tensor name>
 *   dims.<tensor>=<dimensions, comma separated>      (an input's are replaced by the builder's
 *                                                     input dimensions for that name)
 *
 * Rules. Inputs are read as value = (q - stepExactly0) * stepSize, channels last. Each output is
 * written in 8 bits over the range of its values (and 0), and its tensor's getMin() and
 * getQuantizedStepSize() then describe it.
 * - luminance: input [1,h,w,3] (R, G, B) -> output [1,h,w,1] = 0.299 R + 0.587 G + 0.114 B:
 *   the depth map, brighter is nearer.
 * - disparity: inputs left, right [1,h,w,3] -> output [1,h,w,1] = the horizontal shift d, in
 *   pixels within [-w/16, w/16], that best matches left(x, y) with right(x - d, y): the least sum
 *   of absolute channel differences over the 3x3 neighbourhood; a tie goes to the smaller |d|.
 * - halves: input [1,h,w,c] -> 7 layout scores: [1] the similarity of the top and bottom halves,
 *   [5] that of the left and right halves, [0] 0.9 (a plain picture: the bar that a matching pair
 *   of halves must clear), the others 0. Similarity = 1 - mean |a - b| / (max - min of the image,
 *   channels averaged), 1 for a flat image.
 */
package com.qualcomm.qti.snpe.internal;

import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SnpeError;
import com.qualcomm.qti.snpe.TF8UserBufferTensor;
import com.qualcomm.qti.snpe.TensorAttributes;
import com.qualcomm.qti.snpe.internal.util.NativeBufferOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class NativeNetwork implements NeuralNetwork {
    private static final String RULE_LUMINANCE = "luminance";
    private static final String RULE_DISPARITY = "disparity";
    private static final String RULE_HALVES = "halves";
    private static final int LAYOUT_CLASSES = 7;
    private static final float PLAIN_PICTURE_SCORE = 0.9f;

    private final String rule;
    private final List<String> inputNames;
    private final List<String> outputNames;
    private final Map<String, int[]> dims = new HashMap<>();

    public NativeNetwork(Runtime runtime, NativeBufferOutputStream model, Set<String> outputLayers,
                         boolean debug, PerformanceProfile performanceProfile,
                         ExecutionPriorityHint executionPriorityHint, boolean cpuFallback,
                         boolean unsignedPD, boolean userSuppliedBuffers,
                         boolean initCacheEnabled, boolean dlCacheAvailable,
                         String storageDirectory, String dlCachePath,
                         Map<String, int[]> inputDimensions) {
        this(model.toByteArray(), inputDimensions);
    }

    public NativeNetwork(Runtime runtime, File model, Set<String> outputLayers,
                         boolean debug, PerformanceProfile performanceProfile,
                         ExecutionPriorityHint executionPriorityHint, boolean cpuFallback,
                         boolean unsignedPD, boolean userSuppliedBuffers,
                         boolean initCacheEnabled, boolean dlCacheAvailable,
                         String storageDirectory, String dlCachePath,
                         Map<String, int[]> inputDimensions) {
        this(readFile(model), inputDimensions);
    }

    private NativeNetwork(byte[] model, Map<String, int[]> inputDimensions) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(new String(model, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw SnpeError.getInstance().getSnpeNativeError(e.getMessage());
        }
        rule = properties.getProperty("rule");
        if (!Arrays.asList(RULE_LUMINANCE, RULE_DISPARITY, RULE_HALVES).contains(rule)) {
            throw SnpeError.getInstance().getSnpeNativeError("Unknown model rule: " + rule);
        }
        inputNames = Arrays.asList(properties.getProperty("inputs").trim().split("\\s+"));
        outputNames = Arrays.asList(properties.getProperty("outputs").trim().split("\\s+"));
        for (String name : inputNames) {
            int[] given = inputDimensions.get(name);
            dims.put(name, given != null ? given : parseDims(properties, name));
        }
        // The per-pixel rules give an output as high and wide as the first input.
        int[] firstInput = dims.get(inputNames.get(0));
        for (String name : outputNames) {
            int[] outputDims = parseDims(properties, name);
            if (!rule.equals(RULE_HALVES)) {
                outputDims[1] = firstInput[1];
                outputDims[2] = firstInput[2];
            }
            dims.put(name, outputDims);
        }
    }

    /** Every runtime is there: the stand-in runs its rules on the JVM. */
    public static boolean isRuntimeAvailable(Runtime runtime, RuntimeCheckOption option) {
        return true;
    }

    @Override
    public Set<String> getInputTensorsNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(inputNames));
    }

    @Override
    public Set<String> getOutputTensorsNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(outputNames));
    }

    @Override
    public TensorAttributes getTensorAttributes(String tensorName) {
        return new TensorAttributes(dims.get(tensorName));
    }

    @Override
    public TF8UserBufferTensor createTF8UserBufferTensor(int size, int[] strides, int stepExactly0,
                                                         float stepSize, ByteBuffer buffer) {
        return new Tf8Tensor(buffer, stepExactly0, stepSize);
    }

    @Override
    public boolean execute(Map<String, TF8UserBufferTensor> inputs,
                           Map<String, TF8UserBufferTensor> outputs) {
        String firstName = inputNames.get(0);
        int[] d = dims.get(firstName);
        float[] first = read(inputs, firstName);
        float[] result;
        switch (rule) {
            case RULE_LUMINANCE:
                result = luminance(first, d[1] * d[2]);
                break;
            case RULE_DISPARITY:
                result = disparity(first, read(inputs, inputNames.get(1)), d[2], d[1], d[3]);
                break;
            default:
                result = layoutScores(first, d[2], d[1], d[3]);
                break;
        }
        write((Tf8Tensor) outputs.get(outputNames.get(0)), result);
        return true;
    }

    /** The stand-in holds nothing outside the Java heap. */
    @Override
    public void release() {
    }

    private static float[] luminance(float[] rgb, int pixels) {
        float[] out = new float[pixels];
        for (int i = 0; i < pixels; i++) {
            out[i] = 0.299f * rgb[3 * i] + 0.587f * rgb[3 * i + 1] + 0.114f * rgb[3 * i + 2];
        }
        return out;
    }

    private static float[] disparity(float[] left, float[] right, int w, int h, int c) {
        int maxShift = Math.max(1, w / 16);
        float[] best = new float[w * h];
        float[] bestCost = new float[w * h];
        Arrays.fill(bestCost, Float.MAX_VALUE);
        float[] cost = new float[w * h];
        float[] rowSums = new float[w * h];
        // Shifts in the order 0, 1, -1, 2, -2, ... so that a strict improvement keeps the smaller.
        for (int k = 0; k <= 2 * maxShift; k++) {
            int shift = (k % 2 == 1) ? (k + 1) / 2 : -(k / 2);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int xr = Math.min(w - 1, Math.max(0, x - shift));
                    float sum = 0;
                    for (int ch = 0; ch < c; ch++) {
                        sum += Math.abs(left[(y * w + x) * c + ch] - right[(y * w + xr) * c + ch]);
                    }
                    cost[y * w + x] = sum;
                }
            }
            // 3x3 box sums, edges repeated: along rows, then down columns.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    rowSums[y * w + x] = cost[y * w + Math.max(0, x - 1)] + cost[y * w + x]
                            + cost[y * w + Math.min(w - 1, x + 1)];
                }
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float window = rowSums[Math.max(0, y - 1) * w + x] + rowSums[y * w + x]
                            + rowSums[Math.min(h - 1, y + 1) * w + x];
                    if (window < bestCost[y * w + x]) {
                        bestCost[y * w + x] = window;
                        best[y * w + x] = shift;
                    }
                }
            }
        }
        return best;
    }

    private static float[] layoutScores(float[] values, int w, int h, int c) {
        float[] gray = new float[w * h];
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < w * h; i++) {
            for (int ch = 0; ch < c; ch++) {
                gray[i] += values[i * c + ch] / c;
            }
            min = Math.min(min, gray[i]);
            max = Math.max(max, gray[i]);
        }
        float range = max - min;
        float leftRight = 0;
        float topBottom = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w / 2; x++) {
                leftRight += Math.abs(gray[y * w + x] - gray[y * w + x + w / 2]);
            }
        }
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w; x++) {
                topBottom += Math.abs(gray[y * w + x] - gray[(y + h / 2) * w + x]);
            }
        }
        float[] scores = new float[LAYOUT_CLASSES];
        scores[0] = PLAIN_PICTURE_SCORE;
        scores[1] = range > 0 ? 1 - topBottom / (h / 2 * w) / range : 1;
        scores[5] = range > 0 ? 1 - leftRight / (h * (w / 2)) / range : 1;
        return scores;
    }

    private float[] read(Map<String, TF8UserBufferTensor> tensors, String name) {
        Tf8Tensor tensor = (Tf8Tensor) tensors.get(name);
        float[] values = new float[elementCount(dims.get(name))];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((tensor.buffer.get(i) & 0xff) - tensor.stepExactly0) * tensor.stepSize;
        }
        return values;
    }

    /** Quantizes over [min(values, 0), max(values, 0)] and sets the tensor's step and zero. */
    private static void write(Tf8Tensor tensor, float[] values) {
        float lo = 0;
        float hi = 0;
        for (float value : values) {
            lo = Math.min(lo, value);
            hi = Math.max(hi, value);
        }
        float step = hi > lo ? (hi - lo) / 255 : 1;
        int zero = Math.round(-lo / step);
        for (int i = 0; i < values.length; i++) {
            int q = Math.round(values[i] / step) + zero;
            tensor.buffer.put(i, (byte) Math.min(255, Math.max(0, q)));
        }
        tensor.stepSize = step;
        tensor.stepExactly0 = zero;
    }

    private static int elementCount(int[] tensorDims) {
        int count = 1;
        for (int dim : tensorDims) {
            count *= dim;
        }
        return count;
    }

    private static int[] parseDims(Properties properties, String name) {
        String[] parts = properties.getProperty("dims." + name).trim().split("\\s*,\\s*");
        int[] parsed = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            parsed[i] = Integer.parseInt(parts[i]);
        }
        return parsed;
    }

    private static byte[] readFile(File model) {
        try {
            return Files.readAllBytes(model.toPath());
        } catch (IOException e) {
            throw SnpeError.getInstance().getSnpeNativeError(e.getMessage());
        }
    }

    /** An 8-bit tensor over a caller's buffer: element q stands for (q - stepExactly0) * step. */
    private static final class Tf8Tensor implements TF8UserBufferTensor {
        private ByteBuffer buffer;
        private int stepExactly0;
        private float stepSize;

        Tf8Tensor(ByteBuffer buffer, int stepExactly0, float stepSize) {
            this.buffer = buffer;
            this.stepExactly0 = stepExactly0;
            this.stepSize = stepSize;
        }

        @Override
        public float getQuantizedStepSize() {
            return stepSize;
        }

        @Override
        public float getMin() {
            return -stepExactly0 * stepSize;
        }

        @Override
        public void release() {
            buffer = null;
        }
    }
}
