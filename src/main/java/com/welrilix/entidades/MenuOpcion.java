/*
 * A menu entry that pairs an image resource id, an upper-cased label and a Tags value, with
 * equality based on all three. The constructor rejects a zero image, an empty label or a null tag.
 * Unless a setter later changes these fields, equals and hashCode can read them without null
 * checks.
 */
package com.welrilix.entidades;

import java.security.InvalidParameterException;

public class MenuOpcion {

    private int _image;
    private String _text;
    private Tags _tag;

    public int getImage() {
        return _image;
    }

    public void setImage(int value) {
        _image = value;
    }

    public String getText() {
        return _text;
    }

    public void setText(String value) {
        _text = value;
    }

    public Tags getTag() {
        return _tag;
    }

    public void setTag(Tags value) {
        _tag = value;
    }

    public enum Tags {

        /**
         * Each tag carries a fixed number from 1 to 7, returned by getValue.
         */
        OPCIONES(1), PERFIL(2), VERTARJETA(3), CAMBIARTARJETA(4),
        VERASOCIADOS(5), INVITARAMIGO(6), TRASPASOPUNTOS(7);

        private final int value;

        Tags(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public MenuOpcion(int image, String text, Tags tag) {

        if (image == 0) {
            throw new InvalidParameterException(
                    "Debe indicar un valor para el parámetro image.");
        }
        if (text.isEmpty()) {
            throw new InvalidParameterException(
                    "Debe indicar un valor para el parámetro text.");
        }
        if(tag == null){
            throw new InvalidParameterException(
                    "Debe indicar un valor para el parámetro tag.");
        }


        _image = image;
        // Upper-casing makes "Perfil" and "PERFIL" equal entries; setText stores its value
        // unchanged.
        _text = text.toUpperCase();
        _tag = tag;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof MenuOpcion)) {
            return false;
        }

        MenuOpcion other = (MenuOpcion) object;
        if (_image != other._image || !_text.equals(other._text) || !_tag.equals(other._tag)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal entries get the same hash.
        int result = 17;
        result = 31 * result + _image;
        result = 31 * result + _text.hashCode();
        result = 31 * result + _tag.hashCode();
        return result;
    }
}
