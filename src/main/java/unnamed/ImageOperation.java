/*
 * Holds the settings of one image operation: file id, path, image name, size and a method code.
 * toString renders them, mapping the method code to a name.
 */
package unnamed;

public final class ImageOperation {
   private long size;
   private String path;
   private String imageName;
   /**
    * A code from 1 to 7, named only in toString.
    */
   private int method;
   private int fileId;

   public final int getFileId() {
      return this.fileId;
   }

   public final void setFileId(int fileId) {
      this.fileId = fileId;
   }

   public final int getMethod() {
      return this.method;
   }

   public final void setMethod(int method) {
      this.method = method;
   }

   public final long getSize() {
      return this.size;
   }

   public final void setSize(long size) {
      this.size = size;
   }

   public final String getPath() {
      return this.path;
   }

   public final void setPath(String path) {
      this.path = path;
   }

   public final String getImageName() {
      return this.imageName;
   }

   public final void setImageName(String imageName) {
      this.imageName = imageName;
   }

   public final String toString() {
      // With fileId 3, path "/a", image name "x" and method 7, the result is "File id:3,
      // path:/aImg name: x, Method: mountCDImage".
      String prefix = (new StringBuffer()).append("File id:").append(this.fileId)
            .append(", path:").append(this.path)
            .append("Img name: ").append(this.imageName)
            .append(", Method: ").toString();
      String methodName = null;
      // Any code outside 1 to 7, including the default 0, prints as "Error".
      switch(this.method) {
      case 1:
         methodName = "generateFullImageFileSystem";
         break;
      case 2:
         methodName = "mountFullImageFromFileSystem";
         break;
      case 3:
         methodName = "generatePartlyImageFileSystem";
         break;
      case 4:
         methodName = "mountPartlyImageFromFileSystem";
         break;
      case 5:
         methodName = "createNoImageReadOnlyFromFileSystem";
         break;
      case 6:
         methodName = "createNoImageFullAccessFromFileSystem";
         break;
      case 7:
         methodName = "mountCDImage";
         break;
      default:
         methodName = "Error";
      }

      return (new StringBuffer()).append(prefix).append(methodName).toString();
   }
}
