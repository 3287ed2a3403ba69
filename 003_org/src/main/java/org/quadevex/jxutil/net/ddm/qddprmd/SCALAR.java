/*
 * Base for scalar objects. writeMembers writes each non-null DATA through ddm.write in array order
 * and skips null slots.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

public abstract class SCALAR extends OBJECT
{
    public static final short CP = 52;

    protected void writeMembers(DDM ddm, DATA datas[]) throws IOException
    {
        for(int j = 0; j < datas.length; j++)
            if(null != datas[j])
                ddm.write(datas[j]);

    }
}
