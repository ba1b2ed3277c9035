/*
 * Holds one row's status string and image string, both empty by default, with plain getters and
 * setters.
 */
package com.obverel.pdfprinter;

public class ListModel
{
    private  String Status = "";
    private  String Image  = "";

    public void setStatus(String status)
    {
        Status = status;
    }

    public void setImage(String image)
    {
        Image = image;
    }

    public String getStatus() {
        return Status;
    }

    public String getImage() {
        return Image;
    }
}
