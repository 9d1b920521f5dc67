/*
 * Defines the hardware boundary: list devices, connect by id and report a connection state,
 * disconnect, and read a distance as an optional engine reading.
 */
package tw.renvofen.cleanroom;

import java.util.List;
import java.util.Optional;

/** Boundary for Bluetooth, USB serial, and camera augmented-reality measurement hardware. */
public interface MeasurementDeviceGateway {
    enum Transport { BLUETOOTH_LOW_ENERGY, USB_SERIAL, CAMERA_AR }
    enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

    record Device(String id, String displayName, Transport transport) {
        /**
         * Rejects a null or blank id or display name and a null transport.
         */
        public Device {
            if (id == null || id.isBlank() || displayName == null || displayName.isBlank() || transport == null) {
                throw new IllegalArgumentException("device identity and transport are required");
            }
        }
    }

    List<Device> discover();
    ConnectionState connect(String deviceId);
    void disconnect();
    Optional<MeasurementEngine.Reading> readDistanceMeters();
}
