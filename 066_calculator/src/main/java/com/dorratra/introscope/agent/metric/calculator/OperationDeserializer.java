/*
 * Builds an Operation tree from a JSON object by looking up its "type" string in a fixed table of
 * ten classes and constructing the matching class. Nested operands are read back through the Gson
 * context, so this deserializer handles each level. Operand-taking classes are built by reflection
 * and constants and metric values by direct constructors; an optional result metric name is set
 * afterwards. Reflection failures are rethrown as JsonParseException, which loadCalculatorSet in
 * CalculatorService catches and logs.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class is used by Gson to deserialize calculator configuration data found in a JSON formatted file.
 * 
 * A missing or unknown {type} yields null. Binary operations need {operand1} and {operand2}, unary operations
 * {operand}, {IntegerConstant} needs {value} and {MetricValue} needs {metricPath}. Fields {resultMetric} and
 * {removeSourceMetric} are optional.
 * 
 *
 */
public class OperationDeserializer implements JsonDeserializer<Operation> {

    /**
     * Type names must match these keys exactly; any other name makes deserialize return null.
     */
    private final Map<String, Class<?>> classMap = Collections.synchronizedMap(new HashMap<String, Class<?>>());

    public OperationDeserializer() {
        classMap.put("AddOperation", AddOperation.class);
        classMap.put("SubtractOperation", SubtractOperation.class);
        classMap.put("MultiplyOperation", MultiplyOperation.class);
        classMap.put("DivideOperation", DivideOperation.class);
        classMap.put("AggregateOperation", AggregateOperation.class);
        classMap.put("RateOperation", RateOperation.class);
        classMap.put("CounterOperation", CounterOperation.class);
        classMap.put("MetricValue", MetricValue.class);
        classMap.put("IntegerConstant", IntegerConstant.class);
        classMap.put("PercentageOperation", PercentageOperation.class);
    }

    @Override
    public Operation deserialize(JsonElement element, Type base, JsonDeserializationContext ctx)
            throws JsonParseException {
        // An element that is not a JSON object makes getAsJsonObject throw.
        JsonObject operation = element.getAsJsonObject();
        JsonElement typeElement = operation.get("type");
        if (typeElement == null) {
            return null;
        }

        String type = typeElement.getAsString();
        Class<?> clazz = classMap.get(type);
        if (clazz == null) {
            return null;
        }

        String resultMetric = null;
        JsonElement resultMetricElement = operation.get("resultMetric");
        if (resultMetricElement != null) {
            resultMetric = resultMetricElement.getAsString();
        }

        Operation op = null;
        try {
            // The four checks are separate ifs, so when a class satisfies more than one, the last
            // matching branch decides the result; a registered class that matches none leaves op
            // null.
            if (BinaryOperation.class.isAssignableFrom(clazz)) {
                JsonElement op1e = operation.get("operand1");
                JsonElement op2e = operation.get("operand2");
                if (op1e == null || op2e == null) {
                    // Missing binary operands return null quietly, whereas the unary, constant and
                    // metric value branches throw instead.
                    return null;
                }
                // Each operand is deserialized through ctx, which calls back into this
                // deserializer; an operand with an unknown type arrives in the constructor as
                // null.
                Operation op1 = ctx.deserialize(op1e, Operation.class);
                Operation op2 = ctx.deserialize(op2e, Operation.class);
                // The class needs a public constructor taking two Operation arguments; otherwise
                // the NoSuchMethodException is wrapped below.
                op = (Operation) clazz.getConstructor(Operation.class, Operation.class).newInstance(op1, op2);
            }
            if (UnaryOperation.class.isAssignableFrom(clazz)) {
                JsonElement op1e = operation.get("operand");
                if (op1e == null) {
                    throw new JsonParseException("Unary operation is missing mandatory operand field.");
                }
                Operation op1 = ctx.deserialize(op1e, Operation.class);
                op = (Operation) clazz.getConstructor(Operation.class).newInstance(op1);
            }
            if (IntegerConstant.class.isAssignableFrom(clazz)) {
                JsonElement ve = operation.get("value");
                if (ve == null) {
                    throw new JsonParseException("IntegerConstant operation missing mandatory value field.");
                }
                // A non-numeric value throws NumberFormatException, which is an
                // IllegalArgumentException and is wrapped by the catch below.
                int value = ve.getAsInt();
                op = new IntegerConstant(value);
            }
            if (MetricValue.class.isAssignableFrom(clazz)) {
                JsonElement e = operation.get("metricPath");
                if (e == null) {
                    throw new JsonParseException("MetricValue operation missing mandatory metricPath field.");
                }
                String path = e.getAsString();
                e = operation.get("removeSourceMetric");
                boolean removeSourceMetric = false;
                if (e != null) {
                    removeSourceMetric = e.getAsBoolean();
                }
                // Example: {"type":"MetricValue","metricPath":"A|{0}:X","removeSourceMetric":true}
                // yields new MetricValue("A|{0}:X", true).
                op = new MetricValue(path, removeSourceMetric);
            }
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Failed to create and initialize operation element.", e);
        } catch (SecurityException e) {
            throw new JsonParseException("Failed to create and initialize operation element.", e);
        } catch (InstantiationException e) {
            throw new JsonParseException("Failed to create and initialize operation element.", e);
        } catch (IllegalAccessException e) {
            throw new JsonParseException("Failed to create and initialize operation element.", e);
        } catch (InvocationTargetException e) {
            // InvocationTargetException means the constructor itself threw.
            throw new JsonParseException("Failed to create and initialize operation element.", e);
        } catch (NoSuchMethodException e) {
            throw new JsonParseException("Failed to create and initialize operation element.", e);
        }

        // The result metric is applied after construction, to whichever type was built.
        if (op != null && resultMetric != null) {
            op.setResultMetric(resultMetric);
        }

        return op;
    }

}
