package app.ipc3;

import app.parcel.ComplexSerializer;
import app.parcel.ListSerializer;
import app.parcel.PrimitiveSerializer;

import ipc.transfer.BundleTypeTransfer;
import ipc.transfer.CustomParcelableTypeTransfer;
import ipc.transfer.ParcelableTypeTransfer;

/**
 * Base registry that installs the default type transfers; subclasses still provide initialize
 * and bindServices.
 */
abstract public class AbstractIpcModule implements ServiceRegistry {
    @Override
    public void registerModules(ServiceRegistrar registrar) {
        // 注册默认序列化/反序列化组件
        registrar.registerAll(new PrimitiveSerializer(),
                new ParcelableTypeTransfer(), new BundleTypeTransfer(), new CustomParcelableTypeTransfer(),
                new ListSerializer(),
                new ComplexSerializer());
    }
}
