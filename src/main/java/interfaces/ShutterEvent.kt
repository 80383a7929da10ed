package interfaces

/** Posted on EventBus when the camera key is pressed; CameraFragment takes a picture on it. */
class ShutterEvent
