/*
 * Draws a vertical scrollbar beside the model's columns and turns pointer presses and drags into a
 * scroll position. reset sizes the track and thumb from the canvas, the menu bar and the content
 * height; onPress and onDrag move the thumb in pixels and report it as thousandths of the track,
 * and syncOffset maps the model's offset back to pixels.
 */
package garveren;

import javax.microedition.lcdui.Graphics;

final class ListPanel
{
    public ListPanel(FileBrowserCanvas owner, FileListView model)
    {
        _owner = owner;
        _model = model;
        reset();
    }
    public final void reset()
    {
        _dirty = false;
        // Thumb width is the smaller of 20 and the inner gap less 4, so a gap of 16 gives 12.
        _thumbWidth = 20 > _model.getInnerGap() - 4 ? _model.getInnerGap() - 4 : 20;
        _trackLength = FileBrowserCanvas.getCanvasHeight(_owner) - FileBrowserCanvas.getMenuBar(_owner).getHeight() - 4 - 48 - 8;
        _scrollOffset = 0;
        // Thumb length scales the track by the visible share of the content: track 200 with
        // content 816 gives 200*204/816 = 50; content height must not be zero.
        _thumbLength = _trackLength * (_trackLength + 4) / _model.getContentHeight();
    }

    public final boolean isScrollable()
    {
        return _trackLength + 4 < _model.getContentHeight();
    }

    public final boolean isDirty()
    {
        return _dirty;
    }

    public final void markDirty()
    {
        _dirty = true;
    }

    public final boolean contains(int x, int y)
    {
        return x > _model.getColumns() * (100 + _model.getGap()) + 2 && y > 50 && y < 50 + _trackLength;
    }

     public final void onPress(int pos)
    {
        // pos - 50 converts the pointer y to an offset along the track, which starts at y 50;
        // pressing on the thumb only records the grab point.
        if(pos - 48 - 2 >= _scrollOffset && pos - 48 - 2 <= _scrollOffset + _thumbLength)
        {
            _dragAnchor = pos - 48 - 2 - _scrollOffset;
            return;
        } 
        if(pos - 48 - 2 < _scrollOffset)
        {
            _scrollOffset -= 4;
            if(_scrollOffset < 0)
                _scrollOffset = 0;
        } else
        {
            _scrollOffset += 4;
            if(_scrollOffset + _thumbLength > _trackLength)
                _scrollOffset = _trackLength - _thumbLength;
        }
        // An offset of 75 on a 200-pixel track reports 375 thousandths.
        _model.setScrollFraction(1000 * _scrollOffset / _trackLength);
    }

    public final void onDrag(int pos)
    {
        int pendingOffset = _scrollOffset;
        if(_dragAnchor < 0)
            pendingOffset--;
        else
        if(_dragAnchor > _thumbLength)
            pendingOffset++;
        else
            pendingOffset = pos - 48 - 2 - _dragAnchor;
        // A move that would push the thumb past either end is dropped, not clamped.
        if(pendingOffset >= 0 && pendingOffset + _thumbLength <= _trackLength)
        {
            _scrollOffset = pendingOffset;
            _model.setScrollFraction(1000 * _scrollOffset / _trackLength);
        }
    }

    public final void paint(Graphics g)
    {
        if(isScrollable())
        {
            g.setColor(FileBrowserCanvas.backgroundColor[0], FileBrowserCanvas.backgroundColor[1], FileBrowserCanvas.backgroundColor[2]);
            g.fillRect(_model.getColumns() * (100 + _model.getGap()) + _model.getGap() + (_model.getGap() - _thumbWidth) / 2, 50, _thumbWidth, _trackLength);
            g.setColor(FileBrowserCanvas.selectedColor[0], FileBrowserCanvas.selectedColor[1], FileBrowserCanvas.selectedColor[2]);
            g.drawRect(_model.getColumns() * (100 + _model.getGap()) + _model.getGap() + (_model.getGap() - _thumbWidth) / 2, 50, _thumbWidth, _trackLength);
            g.setColor(FileBrowserCanvas.idleColor[0], FileBrowserCanvas.idleColor[1], FileBrowserCanvas.idleColor[2]);
            g.fillRect(_model.getColumns() * (100 + _model.getGap()) + _model.getGap() + (_model.getGap() - _thumbWidth) / 2 + 1, 51 + _scrollOffset, _thumbWidth - 1, _thumbLength - 1);
        }
    }

    public final void syncOffset()
    {
        // Scales to thousandths first to keep integer precision: scroll 300 of content 800 on a
        // track of 200 gives 375, then 75.
        _scrollOffset = 1000 * _model.getScrollOffset() / _model.getContentHeight() * _trackLength / 1000;
    }

    private FileListView _model;
    private int _thumbWidth;
    private int _trackLength;
    private int _thumbLength;
    private int _scrollOffset;
    private int _dragAnchor;
    private boolean _dirty;
    private final FileBrowserCanvas _owner;
}
