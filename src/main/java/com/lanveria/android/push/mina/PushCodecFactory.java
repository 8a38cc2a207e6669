package com.lanveria.android.push.mina;

import com.lanveria.android.push.mina.apache.core.session.IoSession;
import com.lanveria.android.push.mina.apache.filter.codec.ProtocolCodecFactory;
import com.lanveria.android.push.mina.apache.filter.codec.ProtocolDecoder;
import com.lanveria.android.push.mina.apache.filter.codec.ProtocolEncoder;

public class PushCodecFactory implements ProtocolCodecFactory {
    private  final  String TAG  ="LanveriaAndroidPush"  +PushCodecFactory.class.getSimpleName();
    private PushDecoder decoder;
    private PushEncoder encoder;

    public PushCodecFactory(){
        decoder = new PushDecoder();
        encoder = new PushEncoder();
    }
    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

}
