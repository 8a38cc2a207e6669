/*
 * Hands every session the same decoder and encoder instances, created once in the constructor;
 * PushConnectionManager.init installs this factory in the ProtocolCodecFilter named codec.
 */
package com.lanveria.android.push.mina;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class PushCodecFactory implements ProtocolCodecFactory {
    private  final  String TAG  ="LanveriaAndroidPush"  +PushCodecFactory.class.getSimpleName();
    private PushDecoder decoder;
    private PushEncoder encoder;

    /**
     * Both instances are made up front, so the getters never return null.
     */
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
