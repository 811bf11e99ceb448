/*
 * Empty common base for the payload types a GattRequest carries.
 */
package app.ble.gatt;

class RequestPayload {
}
