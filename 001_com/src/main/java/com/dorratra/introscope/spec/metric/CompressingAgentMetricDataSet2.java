package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The metric data of one time slice, as the agent sends it to the server. The metrics and their
 * frequencies are written as objects (so the stream can share the ones it has sent before); the
 * values are written in their plain data form, deflated together into one block. The type of each
 * value is its metric's, so it is not written again.
 */
public class CompressingAgentMetricDataSet2 implements IConstructorExternalizable
{
	private static final long serialVersionUID = 1L;

	private final AgentMetricData[] fBindings;

	public CompressingAgentMetricDataSet2(AgentMetricData[] bindings)
	{
		fBindings = bindings;
	}

	/**
	 * Reads what writeExternal wrote, in the same order.
	 */
	public CompressingAgentMetricDataSet2(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int count = in.readInt();
		AgentMetric[] metrics = new AgentMetric[count];
		Frequency[] frequencies = new Frequency[count];
		for (int i = 0; i < count; i++)
		{
			metrics[i] = (AgentMetric) in.readObject();
			frequencies[i] = (Frequency) in.readObject();
		}
		byte[] values = new byte[in.readInt()];
		in.readFully(values);
		DataInputStream valueInput = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(values)));
		fBindings = new AgentMetricData[count];
		for (int i = 0; i < count; i++)
		{
			ATimeslicedValue value = ATimeslicedValue.newFromStream(metrics[i].getAttributeType(), valueInput);
			fBindings[i] = new AgentMetricData(metrics[i], frequencies[i], value);
		}
	}

	public AgentMetricData[] getAgentMetricData()
	{
		return fBindings;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(fBindings.length);
		for (int i = 0; i < fBindings.length; i++)
		{
			out.writeObject(fBindings[i].getAgentMetric());
			out.writeObject(fBindings[i].getFrequency());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream valueOutput = new DataOutputStream(new DeflaterOutputStream(bytes));
		for (int i = 0; i < fBindings.length; i++)
		{
			fBindings[i].getTimeslicedValue().write(valueOutput);
		}
		valueOutput.close();
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
	}
}
